package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's error of a failure inside the service.
 */
public class ServiceInternalErrorException extends StatusException {
    public ServiceInternalErrorException(String message, Throwable cause, String operationName) {
        super(message, cause, operationName);
    }

    public static class Builder extends StatusException.Builder<Builder> {
        public ServiceInternalErrorException build() {
            return new ServiceInternalErrorException(m_message, m_cause, null);
        }
    }
}
