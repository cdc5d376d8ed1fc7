/*
 * Tests how licensing exceptions cross the gRPC boundary. A service-side refusal is turned into a
 * status exception, then into the client-side argument-invalid exception it arrives as, then back
 * into a licensing exception, and it must keep its class and message. Further tests cover unknown
 * validation codes, client errors, connect failures, and generic codes carried in the message.
 */
package com.elverel.licensingasaservice.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.tableau.microservices.status.client.ClientException;
import com.tableau.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.tableau.microservices.status.service.OperationArgumentInvalidException;
import com.tableau.microservices.status.service.ServiceInternalErrorException;
import com.tableau.microservices.status.service.ServiceUnknownErrorException;
import com.tableau.microservices.status.service.StatusException;
import com.elverel.license.dll.AlreadyActivatedException;
import com.elverel.license.dll.ConnectException;
import com.elverel.license.dll.InvalidLicenseTypeException;
import com.elverel.license.dll.InvalidProductKeyException;
import com.elverel.license.dll.MaxExtraActivationsException;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.license.dll.ObsoleteKeyException;
import com.elverel.license.dll.ProductKeyAlreadyActivatedException;
import com.elverel.license.dll.SubscriptionExpiredException;

import java.util.List;

import org.junit.jupiter.api.Test;

class LicensingGRPCExceptionConverterTest {

    /**
     * What the client receives for a refused argument: the service's validation code and message.
     */
    private static com.elverel.license.dll.Exception overTheWire(StatusException statusException) {
        // Assumes every refusal converts to OperationArgumentInvalidException; any other status
        // type would fail here with ClassCastException.
        final OperationArgumentInvalidException refused = (OperationArgumentInvalidException) statusException;
        // Rebuilds only the validation code and message with a null cause, which is all the client
        // side gets to work with.
        return LicensingGRPCExceptionConverter.convertGRPCClientExceptionToLicensingException(
            new RemoteOperationArgumentInvalidException(refused.getValidationCode(), refused.getMessage(), null));
    }

    @Test
    void everyRefusalComesBackAsTheSameLicensingException() {
        // One instance of each refusal kind, some with a message and some without, so both cases
        // round-trip.
        final List<com.elverel.license.dll.Exception> refusals = List.of(
            new InvalidProductKeyException("key TSAB-1 is invalid"),
            new InvalidLicenseTypeException("wrong type"),
            new ObsoleteKeyException("obsolete"),
            new NoLicenseException(),
            new ProductKeyAlreadyActivatedException("key in use"),
            new AlreadyActivatedException("already active"),
            new SubscriptionExpiredException(),
            new MaxExtraActivationsException("too many"));
        // Each refusal must come back with the same concrete class and message, so every one of
        // these kinds needs its own validation code.
        for (com.elverel.license.dll.Exception refusal : refusals) {
            final com.elverel.license.dll.Exception back =
                overTheWire(LicensingGRPCExceptionConverter.convertLicensingExceptionToGRPCServiceStatusException(refusal));
            assertEquals(refusal.getClass(), back.getClass());
            assertEquals(refusal.getMessage(), back.getMessage());
        }
    }

    @Test
    void unknownValidationCodeAndOtherClientErrorsAreTheGenericCode() {
        // A validation code the converter does not know falls back to the base licensing exception
        // with error code 1, and the message is kept.
        final com.elverel.license.dll.Exception unknown = LicensingGRPCExceptionConverter
            .convertGRPCClientExceptionToLicensingException(new RemoteOperationArgumentInvalidException("Other", "odd", null));
        assertEquals(com.elverel.license.dll.Exception.class, unknown.getClass());
        assertEquals(1, unknown.GetErrorCode());
        assertEquals("odd", unknown.getMessage());

        // A plain client exception also becomes error code 1 with its message kept.
        final com.elverel.license.dll.Exception client = LicensingGRPCExceptionConverter
            .convertGRPCClientExceptionToLicensingException(new ClientException("down", null));
        assertEquals(1, client.GetErrorCode());
        assertEquals("down", client.getMessage());
    }

    @Test
    void connectFailureIsRecognisedByItsMessageOnly() {
        // A connect failure travels as an internal error, and on the way back it is recognised as
        // a connect failure again.
        final StatusException connect = LicensingGRPCExceptionConverter
            .convertLicensingExceptionToGRPCServiceStatusException(new ConnectException("no route"));
        assertInstanceOf(ServiceInternalErrorException.class, connect);
        assertInstanceOf(ConnectException.class,
            LicensingGRPCExceptionConverter.convertGRPCServiceExceptionToLicensingException(connect));

        // An internal error whose message is not a connect failure becomes error code 1, with the
        // operation name appended to the message as shown.
        final com.elverel.license.dll.Exception other = LicensingGRPCExceptionConverter
            .convertGRPCServiceExceptionToLicensingException(new ServiceInternalErrorException("disk full", null, "activate"));
        assertEquals(1, other.GetErrorCode());
        assertEquals("disk full. With unknown operation name: activate", other.getMessage());
    }

    @Test
    void genericErrorCodeTravelsAsTheMessage() {
        // An exception of the base class with code 42 travels as an unknown error.
        final StatusException unknown = LicensingGRPCExceptionConverter
            .convertLicensingExceptionToGRPCServiceStatusException(new com.elverel.license.dll.Exception(42, "odd"));
        assertInstanceOf(ServiceUnknownErrorException.class, unknown);
        // Only the code travels, as the text "42"; the original message "odd" is not carried.
        assertEquals("42", unknown.getMessage());
        // The code is parsed back from that message, so 42 survives the round trip.
        assertEquals(42, LicensingGRPCExceptionConverter.convertGRPCServiceExceptionToLicensingException(unknown)
            .GetErrorCode());
    }
}
