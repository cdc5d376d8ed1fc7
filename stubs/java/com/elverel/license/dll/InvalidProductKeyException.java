package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's InvalidProductKeyException (JNI), which can't be had here.
 */
public class InvalidProductKeyException extends Exception {
    public InvalidProductKeyException(String message) {
        super(2, message);
    }
}
