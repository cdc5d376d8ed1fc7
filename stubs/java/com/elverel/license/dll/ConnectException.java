package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's ConnectException (JNI), which can't be had here.
 */
public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(10, message);
    }
}
