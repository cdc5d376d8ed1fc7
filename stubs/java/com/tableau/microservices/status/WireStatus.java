package com.tableau.microservices.status;

import com.tableau.microservices.status.client.ClientException;
import com.tableau.microservices.status.client.RemoteDeadlineExceededException;
import com.tableau.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.tableau.microservices.status.client.RemoteUnavailableException;
import com.tableau.microservices.status.service.OperationArgumentInvalidException;
import com.tableau.microservices.status.service.ServiceInternalErrorException;
import com.tableau.microservices.status.service.ServiceUnknownErrorException;
import com.tableau.microservices.status.service.StatusException;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * Part of the stand-in for the outside status library: how a service error crosses the wire. The kind of
 * a service's StatusException and its validation code travel in the trailers, its message as the gRPC
 * status's description.
 */
public class WireStatus {
    static final Metadata.Key<String> ERROR_KIND = Metadata.Key.of("error-kind", Metadata.ASCII_STRING_MARSHALLER);
    static final Metadata.Key<String> VALIDATION_CODE =
        Metadata.Key.of("validation-code", Metadata.ASCII_STRING_MARSHALLER);

    static final String KIND_OPERATION_ARGUMENT_INVALID = "OperationArgumentInvalid";
    static final String KIND_SERVICE_INTERNAL_ERROR = "ServiceInternalError";
    static final String KIND_SERVICE_UNKNOWN_ERROR = "ServiceUnknownError";

    /**
     * The exception that the caller of the rpc named {@code operationName} sees for a failed call: the
     * service's own errors as their client or service types, an unreachable service or a missed deadline
     * as the remote errors of those, and anything else as a ClientException.
     */
    public static RuntimeException fromGrpc(StatusRuntimeException exception, String operationName) {
        final Metadata trailers = exception.getTrailers();
        final String kind = (trailers != null) ? trailers.get(ERROR_KIND) : null;
        final String message = exception.getStatus().getDescription();
        if (KIND_OPERATION_ARGUMENT_INVALID.equals(kind)) {
            return new RemoteOperationArgumentInvalidException(trailers.get(VALIDATION_CODE), message, exception);
        } else if (KIND_SERVICE_INTERNAL_ERROR.equals(kind)) {
            return new ServiceInternalErrorException(message, exception, operationName);
        } else if (KIND_SERVICE_UNKNOWN_ERROR.equals(kind)) {
            return new ServiceUnknownErrorException(message, exception, operationName);
        }
        switch (exception.getStatus().getCode()) {
            case UNAVAILABLE:
                return new RemoteUnavailableException(message, exception);
            case DEADLINE_EXCEEDED:
                return new RemoteDeadlineExceededException(message, exception);
            default:
                return new ClientException(message, exception);
        }
    }

    /**
     * The service's side: the gRPC error that carries a service's StatusException to the caller. An error
     * of no known kind goes as a plain UNKNOWN status.
     */
    public static StatusRuntimeException toGrpc(StatusException exception) {
        final Metadata trailers = new Metadata();
        Status status = Status.UNKNOWN;
        if (exception instanceof OperationArgumentInvalidException) {
            trailers.put(ERROR_KIND, KIND_OPERATION_ARGUMENT_INVALID);
            trailers.put(VALIDATION_CODE, ((OperationArgumentInvalidException) exception).getValidationCode());
            status = Status.INVALID_ARGUMENT;
        } else if (exception instanceof ServiceInternalErrorException) {
            trailers.put(ERROR_KIND, KIND_SERVICE_INTERNAL_ERROR);
            status = Status.INTERNAL;
        } else if (exception instanceof ServiceUnknownErrorException) {
            trailers.put(ERROR_KIND, KIND_SERVICE_UNKNOWN_ERROR);
        }
        return status.withDescription(exception.getMessage()).asRuntimeException(trailers);
    }
}
