/*
 * Translates licensing-library exceptions into gRPC status exceptions on the serving side, and
 * translates gRPC client and service exceptions back into licensing exceptions on the calling
 * side. The reason constants are validation codes shared by both directions: the forward path
 * stamps one onto an OperationArgumentInvalidException, and the reverse path switches on it to
 * rebuild the matching licensing exception. Connect failures travel as a
 * ServiceInternalErrorException with a fixed message that the reverse path recognizes by exact
 * string match. Any other licensing exception becomes an unknown error whose message is its
 * numeric error code, which the reverse path tries to parse back into a code.
 */
package com.elverel.licensingasaservice.grpc;

import com.tableau.microservices.status.client.ClientException;
import com.tableau.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.tableau.microservices.status.service.ErrorSource;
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

/**
 * Class that handles the conversion from license to gRPC exceptions and viceversa.
 *
 */
public class LicensingGRPCExceptionConverter {
    /* gRPC ActivationService Status Exception reasons */
    private static final String INVALID_ARGUMENT_REASON_PRODUCT_KEY = "InvalidProductKeyException";
    /**
     * Each reason string is written by the forward converters and read by the switch in the
     * reverse converter, so renaming one on only one side makes that case fall to the generic
     * code-1 exception.
     */
    private static final String INVALID_ARGUMENT_REASON_PRODUCT_KEY_NOT_FOUND = "ProductKeyNotFoundException";
    private static final String INVALID_ARGUMENT_REASON_LICENSE_TYPE = "InvalidLicenseTypeException";
    private static final String INVALID_ARGUMENT_REASON_OBSOLETE_KEY = "ObsoleteKeyException";
    private static final String INVALID_ARGUMENT_REASON_PRODUCT_KEY_ALREADY_ACTIVATED = "ProductKeyAlreadyActivatedException";
    private static final String INVALID_ARGUMENT_REASON_ALREADY_ACTIVATED = "AlreadyActivatedException";
    private static final String INVALID_ARGUMENT_REASON_SUBSCRIPTION_EXPIRED = "SubscriptionExpiredException";
    /**
     * The value differs from the MaxExtraActivationsException class name; only the string itself
     * must match across both sides.
     */
    private static final String INVALID_ARGUMENT_REASON_MAX_ACTIVATED = "MaxActivationException";

    /**
     * Every argument-invalid exception built here names this attribute, including the
     * subscription-expired and max-activation cases.
     */
    private static final String ATTRIBUTE_PRODUCT_KEY = "productKey";

    /* gRPC ActivationService internal operation names */
    private static final String CONNECT_TO_ATR_SERVICE_OPERATION_NAME = "connectToATRService";

    /**
     * Serves as both the outgoing message and the marker the reverse path compares against, so
     * changing the operation name changes both ends together.
     */
    private static final String CONNECTION_EXCEPTION_MESSAGE = "Request failed in operation: " + CONNECT_TO_ATR_SERVICE_OPERATION_NAME;


    /**
     * Converts the {@code licensingException} to the specific {@code StatusException} object.
     * @param licensingException The license exception to convert to a {@code StatusException} object
     * @param <T> The type of license exception
     * @return A {@code StatusException} object
     */
    public static <T extends com.elverel.license.dll.Exception> StatusException convertLicensingExceptionToGRPCServiceStatusException(T licensingException) {
        // Dispatch compares exact classes rather than using instanceof, so a subclass of any
        // listed type falls through to the generic unknown-error conversion.
        Class<?> licensingExceptionClass = licensingException.getClass();
        if (licensingExceptionClass.equals(InvalidProductKeyException.class)) {
            return convertInvalidProductKeyLicensingExceptionToServiceStatusGrpcException((InvalidProductKeyException) licensingException);
        } else if (licensingExceptionClass.equals(InvalidLicenseTypeException.class)) {
            return convertInvalidLicenseTypeLicensingExceptionToServiceStatusGrpcException((InvalidLicenseTypeException) licensingException);
        } else if (licensingExceptionClass.equals(ObsoleteKeyException.class)) {
            return convertObsoleteKeyLicensingExceptionToServiceStatusGrpcException((ObsoleteKeyException) licensingException);
        } else if (licensingExceptionClass.equals(NoLicenseException.class)) {
            return convertNoLicenseExceptionToServiceStatusGrpcException((NoLicenseException) licensingException);
        } else if (licensingExceptionClass.equals(ProductKeyAlreadyActivatedException.class)) {
            return convertProductKeyAlreadyActivatedLicensingExceptionToServiceStatusGrpcException(
                    (ProductKeyAlreadyActivatedException) licensingException);
        } else if (licensingExceptionClass.equals(AlreadyActivatedException.class)) {
            return convertAlreadyActivatedLicensingExceptionToServiceStatusGrpcException((AlreadyActivatedException) licensingException);
        } else if (licensingExceptionClass.equals(SubscriptionExpiredException.class)) {
            return convertSubscriptionExpiredLicensingExceptionToServiceStatusGrpcException((SubscriptionExpiredException) licensingException);
        } else if (licensingExceptionClass.equals(MaxExtraActivationsException.class)) {
            return convertMaxActivationLicensingExceptionToServiceStatusGrpcException((MaxExtraActivationsException) licensingException);
        } else if (licensingExceptionClass.equals(ConnectException.class)) {
            return convertConnectLicensingExceptionToServiceStatusGrpcException((ConnectException) licensingException);
        }
        // Reached for any licensing exception not listed above, including the base type itself.
        return convertGenericLicensingExceptionToServiceStatusGrpcException(licensingException);
    }

    /**
     * A missing license is reported under the product-key-not-found code; the reverse path
     * rebuilds it as a NoLicenseException without a message.
     */
    private static StatusException convertNoLicenseExceptionToServiceStatusGrpcException(NoLicenseException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_PRODUCT_KEY_NOT_FOUND, licensingException);
    }

    /**
     * Shared builder for every client-side validation failure: it marks the client as the error
     * source, keeps the original exception as the cause and copies its message.
     */
    private static <T extends Exception> StatusException convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
            String invalidArgumentReason, T licensingException) {
        return new OperationArgumentInvalidException.Builder().withAttributeName(ATTRIBUTE_PRODUCT_KEY)
                .withValidationCode(invalidArgumentReason)
                .withErrorSource(ErrorSource.Client)
                .withCause(licensingException)
                .withMessage(licensingException.getMessage())
                .build();
    }

    private static StatusException convertInvalidProductKeyLicensingExceptionToServiceStatusGrpcException(
            InvalidProductKeyException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_PRODUCT_KEY, licensingException);
    }

    private static StatusException convertInvalidLicenseTypeLicensingExceptionToServiceStatusGrpcException(
            InvalidLicenseTypeException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_LICENSE_TYPE, licensingException);
    }

    private static StatusException convertObsoleteKeyLicensingExceptionToServiceStatusGrpcException(
            ObsoleteKeyException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_OBSOLETE_KEY, licensingException);
    }

    private static StatusException convertProductKeyAlreadyActivatedLicensingExceptionToServiceStatusGrpcException(
            ProductKeyAlreadyActivatedException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_PRODUCT_KEY_ALREADY_ACTIVATED, licensingException);
    }

    private static StatusException convertAlreadyActivatedLicensingExceptionToServiceStatusGrpcException(
            AlreadyActivatedException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_ALREADY_ACTIVATED, licensingException);
    }

    private static StatusException convertSubscriptionExpiredLicensingExceptionToServiceStatusGrpcException(
            SubscriptionExpiredException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_SUBSCRIPTION_EXPIRED, licensingException);
    }

    private static StatusException convertMaxActivationLicensingExceptionToServiceStatusGrpcException(
            MaxExtraActivationsException licensingException) {
        return convertInvalidKeyLicensingExceptionToOperationArgumentInvalidGRPCException(
                INVALID_ARGUMENT_REASON_MAX_ACTIVATED, licensingException);
    }

    private static StatusException convertConnectLicensingExceptionToServiceStatusGrpcException(ConnectException licensingException) {
        // The licensing exception's own message is not forwarded; it is kept only through the
        // cause, and the fixed message is what lets the receiver detect a connect failure.
        return new ServiceInternalErrorException.Builder().withCause(licensingException)
                .withErrorSource(ErrorSource.Configuration)
                .withMessage(CONNECTION_EXCEPTION_MESSAGE)
                .build();
    }

    private static StatusException convertGenericLicensingExceptionToServiceStatusGrpcException(com.elverel.license.dll.Exception licensingException) {
        // The message carries only the decimal error code, so code 42 becomes "42", which the
        // service-side reverse conversion parses back into 42.
        return new ServiceUnknownErrorException.Builder().withCause(licensingException)
                .withMessage(String.valueOf(licensingException.GetErrorCode()))
                .build();
    }

    /**
     * Converts the {@code grpcClientException} to the specific {@link com.elverel.license.dll.Exception} object.
     * @param grpcClientException The gRPC Client exception to convert to a {@link com.elverel.license.dll.Exception} object
     * @param <T> The type of gRPC Client exception
     * @return A {@link com.elverel.license.dll.Exception} object
     */
    public static <T extends ClientException> com.elverel.license.dll.Exception convertGRPCClientExceptionToLicensingException(T grpcClientException) {
        // Only the exact RemoteOperationArgumentInvalidException class is decoded by validation
        // code; every other client exception becomes a generic code-1 exception.
        if (grpcClientException.getClass().equals(RemoteOperationArgumentInvalidException.class)) {
            return convertRemoteOperationArgumentInvalidGRPCExceptionToLicensingException((RemoteOperationArgumentInvalidException) grpcClientException);
        }
        return convertGenericClientGRPCExceptionToLicensingException(grpcClientException);
    }

    private static com.elverel.license.dll.Exception convertRemoteOperationArgumentInvalidGRPCExceptionToLicensingException(
            RemoteOperationArgumentInvalidException remoteOperationArgumentInvalidException) {
        // The remote message becomes the debug message of the rebuilt exception in most cases
        // below.
        String debugMessageString = remoteOperationArgumentInvalidException.getMessage();
        String invalidArgumentReason = remoteOperationArgumentInvalidException.getValidationCode();
        switch (invalidArgumentReason) {
            case INVALID_ARGUMENT_REASON_PRODUCT_KEY:
                return new InvalidProductKeyException(debugMessageString);
            case INVALID_ARGUMENT_REASON_LICENSE_TYPE:
                return new InvalidLicenseTypeException(debugMessageString);
            case INVALID_ARGUMENT_REASON_OBSOLETE_KEY:
                return new ObsoleteKeyException(debugMessageString);
            case INVALID_ARGUMENT_REASON_PRODUCT_KEY_NOT_FOUND:
                // The not-found case drops the remote message, because the exception is built with
                // no arguments.
                return new NoLicenseException();
            case INVALID_ARGUMENT_REASON_PRODUCT_KEY_ALREADY_ACTIVATED:
                return new ProductKeyAlreadyActivatedException(debugMessageString);
            case INVALID_ARGUMENT_REASON_ALREADY_ACTIVATED:
                return new AlreadyActivatedException(debugMessageString);
            case INVALID_ARGUMENT_REASON_SUBSCRIPTION_EXPIRED:
                // The remote message is dropped here as well.
                return new SubscriptionExpiredException();
            case INVALID_ARGUMENT_REASON_MAX_ACTIVATED:
                return new MaxExtraActivationsException(debugMessageString);
            default:
                // An unrecognized validation code keeps only the remote message, under error code
                // 1.
                return convertGenericClientGRPCExceptionToLicensingException(remoteOperationArgumentInvalidException);
        }
    }

    /**
     * Converts the {@code grpcServiceException} to the specific {@link com.elverel.license.dll.Exception} object.
     * @param grpcServiceException The gRPC Service exception to convert to a {@link com.elverel.license.dll.Exception} object
     * @param <T> The type of gRPC Service exception
     * @return A {@link com.elverel.license.dll.Exception} object
     */
    public static <T extends StatusException> com.elverel.license.dll.Exception convertGRPCServiceExceptionToLicensingException(T grpcServiceException) {
        // Exact class match again; other StatusException types go straight to the generic
        // numeric-message parsing.
        if (grpcServiceException.getClass().equals(ServiceInternalErrorException.class)) {
            return convertServiceInternalErrorExceptionGRPCExceptionToLicensingException((ServiceInternalErrorException) grpcServiceException);
        }
        return convertGenericServiceGRPCExceptionToLicensingException(grpcServiceException);
    }

    private static com.elverel.license.dll.Exception convertServiceInternalErrorExceptionGRPCExceptionToLicensingException(
            ServiceInternalErrorException serviceInternalErrorException) {
        // Only a message exactly equal to the connect marker becomes a ConnectException; any other
        // internal error is handled like a generic service error.
        if (serviceInternalErrorException.getMessage().equals(CONNECTION_EXCEPTION_MESSAGE)) {
            return new ConnectException(serviceInternalErrorException.getMessage());
        }
        // Falls back to parsing the message as an error code.
        return convertGenericServiceGRPCExceptionToLicensingException(serviceInternalErrorException);
    }

    private static com.elverel.license.dll.Exception convertGenericServiceGRPCExceptionToLicensingException(StatusException grpcGenericServiceException) {
        // Default code used whenever the message is not a plain integer.
        final int UNKNOWN_ERROR_CODE = 1;
        int tableauErrorCode = UNKNOWN_ERROR_CODE;
        // Starts as the raw message, so a message that parses as a number leaves the debug text
        // equal to that number.
        String debugMessage = grpcGenericServiceException.getMessage();
        try {
            // The message may carry the tableau error code, so we try to parse it back to Integer
            tableauErrorCode = Integer.parseInt(grpcGenericServiceException.getMessage());
        } catch (NumberFormatException numberFormatException) {
            // A non-numeric message such as "timeout" keeps code 1 and becomes "timeout. With
            // unknown operation name: X"; a null message also ends up here, since Integer.parseInt
            // rejects null with NumberFormatException, and concatenation then yields "null. With
            // unknown operation name: X".
            debugMessage += ". With unknown operation name: " + grpcGenericServiceException.getOperationName();
        }
        // For a message produced by the generic forward conversion, e.g. "42", the result has code
        // 42 and debug message "42", so the original error code survives the round trip.
        return new com.elverel.license.dll.Exception(tableauErrorCode, debugMessage);
    }

    /**
     * Client exceptions are not parsed for a code, so the result always has code 1 and the client
     * exception's message.
     */
    private static com.elverel.license.dll.Exception convertGenericClientGRPCExceptionToLicensingException(ClientException grpcGenericClientException) {
        final int UNKNOWN_ERROR_CODE = 1;
        return new com.elverel.license.dll.Exception(UNKNOWN_ERROR_CODE, grpcGenericClientException.getMessage());
    }
}
