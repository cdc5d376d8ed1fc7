package com.elverel.server.status.reporting;

/**
 * An unchecked server error with the status it reports.
 */
public class TableauRuntimeException extends RuntimeException {
    private final ServerStatusInfo m_serverStatusInfo;

    public TableauRuntimeException(ServerStatusInfo serverStatusInfo, Throwable cause) {
        super(cause);
        m_serverStatusInfo = serverStatusInfo;
    }
}
