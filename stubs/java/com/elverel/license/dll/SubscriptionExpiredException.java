package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's SubscriptionExpiredException (JNI), which can't be had here.
 */
public class SubscriptionExpiredException extends Exception {
    public SubscriptionExpiredException() {
        super(8, "Subscription expired");
    }
}
