package com.elverel.server.status.reporting;

/**
 * The numeric code of a server error.
 */
public class TableauErrorCode {
    private final int m_code;

    public TableauErrorCode(int code) {
        m_code = code;
    }
}
