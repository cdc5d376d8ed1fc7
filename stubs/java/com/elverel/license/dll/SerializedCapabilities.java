package com.elverel.license.dll;

import java.util.ArrayList;

/**
 * Stand-in for the native licensing library's list of capability pairs (JNI); size and get come from the list.
 */
public class SerializedCapabilities extends ArrayList<SerializedCapability> {
    public void reserve(int count) {
        ensureCapacity(count);
    }

    public void push(SerializedCapability capability) {
        add(capability);
    }
}
