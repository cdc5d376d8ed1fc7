package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's ObsoleteKeyException (JNI), which can't be had here.
 */
public class ObsoleteKeyException extends Exception {
    public ObsoleteKeyException(String message) {
        super(4, message);
    }
}
