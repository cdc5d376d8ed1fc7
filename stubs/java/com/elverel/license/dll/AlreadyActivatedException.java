package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's AlreadyActivatedException (JNI), which can't be had here.
 */
public class AlreadyActivatedException extends Exception {
    public AlreadyActivatedException(String message) {
        super(7, message);
    }
}
