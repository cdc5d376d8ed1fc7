package com.elverel.server.status.reporting;

/**
 * The status that a server error reports.
 */
public enum TableauStatusCode {
    UNKNOWN,
}
