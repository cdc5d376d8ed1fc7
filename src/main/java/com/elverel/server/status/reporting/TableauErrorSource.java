package com.elverel.server.status.reporting;

/**
 * Who is at fault for a server error.
 */
public enum TableauErrorSource {
    NeedsClassification,
}
