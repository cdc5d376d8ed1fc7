package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's NoLicenseException (JNI), which can't be had here.
 */
public class NoLicenseException extends Exception {
    public NoLicenseException() {
        super(5, "No license");
    }
}
