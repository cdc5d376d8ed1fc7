package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's InvalidLicenseTypeException (JNI), which can't be had here.
 */
public class InvalidLicenseTypeException extends Exception {
    public InvalidLicenseTypeException(String message) {
        super(3, message);
    }
}
