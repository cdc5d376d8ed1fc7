package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's MaxExtraActivationsException (JNI), which can't be had here.
 */
public class MaxExtraActivationsException extends Exception {
    public MaxExtraActivationsException(String message) {
        super(9, message);
    }
}
