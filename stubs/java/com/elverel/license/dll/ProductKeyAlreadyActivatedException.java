package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's ProductKeyAlreadyActivatedException (JNI), which can't be had here.
 */
public class ProductKeyAlreadyActivatedException extends Exception {
    public ProductKeyAlreadyActivatedException(String message) {
        super(6, message);
    }
}
