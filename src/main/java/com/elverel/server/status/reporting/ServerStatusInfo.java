package com.elverel.server.status.reporting;

/**
 * What a server error reports: its code, who is at fault and its status.
 */
public class ServerStatusInfo {
    private final TableauErrorCode m_errorCode;
    private final TableauErrorSource m_errorSource;
    private final TableauStatusCode m_statusCode;

    public ServerStatusInfo(TableauErrorCode errorCode, TableauErrorSource errorSource, TableauStatusCode statusCode) {
        m_errorCode = errorCode;
        m_errorSource = errorSource;
        m_statusCode = statusCode;
    }
}
