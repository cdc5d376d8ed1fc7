package com.elverel.license.dll;

import java.util.ArrayList;

/**
 * Stand-in for the native licensing library's list of attribute pairs (JNI); size and get come from the list.
 */
public class SerializedAttributes extends ArrayList<SerializedAttribute> {
    public void reserve(int count) {
        ensureCapacity(count);
    }

    public void push(SerializedAttribute attribute) {
        add(attribute);
    }
}
