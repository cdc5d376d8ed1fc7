package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's base exception (JNI), which can't be had here. It
 * carries the library's numeric error code beside its message.
 */
public class Exception extends RuntimeException {
    private final int m_errorCode;

    public Exception(int errorCode, String message) {
        super(message);
        m_errorCode = errorCode;
    }

    public int GetErrorCode() {
        return m_errorCode;
    }
}
