package com.tableau.microservices.status.client;

/**
 * Stand-in for the outside status library's client side of a request argument that the service refused,
 * with the service's validation code and message.
 */
public class RemoteOperationArgumentInvalidException extends ClientException {
    private final String m_validationCode;

    public RemoteOperationArgumentInvalidException(String validationCode, String message, Throwable cause) {
        super(message, cause);
        m_validationCode = validationCode;
    }

    public String getValidationCode() {
        return m_validationCode;
    }
}
