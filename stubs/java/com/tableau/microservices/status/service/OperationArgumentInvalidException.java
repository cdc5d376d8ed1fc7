package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's error of a request argument that the service refuses. The
 * validation code says why; it reaches the caller as RemoteOperationArgumentInvalidException.
 */
public class OperationArgumentInvalidException extends StatusException {
    private final String m_validationCode;

    OperationArgumentInvalidException(String message, Throwable cause, String validationCode) {
        super(message, cause, null);
        m_validationCode = validationCode;
    }

    public String getValidationCode() {
        return m_validationCode;
    }

    public static class Builder extends StatusException.Builder<Builder> {
        private String m_validationCode;

        /**
         * The attribute is named in the validation code already; this stand-in keeps no other trace of it.
         */
        public Builder withAttributeName(String attributeName) {
            return this;
        }

        public Builder withValidationCode(String validationCode) {
            m_validationCode = validationCode;
            return this;
        }

        public OperationArgumentInvalidException build() {
            return new OperationArgumentInvalidException(m_message, m_cause, m_validationCode);
        }
    }
}
