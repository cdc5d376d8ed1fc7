package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's error of a service failure of no known kind.
 */
public class ServiceUnknownErrorException extends StatusException {
    public ServiceUnknownErrorException(String message, Throwable cause, String operationName) {
        super(message, cause, operationName);
    }

    public static class Builder extends StatusException.Builder<Builder> {
        public ServiceUnknownErrorException build() {
            return new ServiceUnknownErrorException(m_message, m_cause, null);
        }
    }
}
