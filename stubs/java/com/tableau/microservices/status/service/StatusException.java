package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's base of the errors that a service raises, which can't be had
 * here. Unchecked, as the callers catch it around calls that declare none.
 */
public class StatusException extends RuntimeException {
    private final String m_operationName;

    public StatusException(String message, Throwable cause, String operationName) {
        super(message, cause);
        m_operationName = operationName;
    }

    public String getOperationName() {
        return m_operationName;
    }

    /**
     * What the builders of the service errors share. The error source says who is at fault; this
     * stand-in doesn't carry it over the wire.
     */
    abstract static class Builder<B extends Builder<B>> {
        String m_message;
        Throwable m_cause;

        @SuppressWarnings("unchecked")
        public B withCause(Throwable cause) {
            m_cause = cause;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B withMessage(String message) {
            m_message = message;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B withErrorSource(ErrorSource errorSource) {
            return (B) this;
        }
    }
}
