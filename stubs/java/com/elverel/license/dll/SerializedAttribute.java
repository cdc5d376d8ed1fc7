package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's attribute pair (JNI): an attribute name and its capabilities.
 */
public class SerializedAttribute {
    private final String m_first;
    private final SerializedCapabilities m_second;

    public SerializedAttribute(String first, SerializedCapabilities second) {
        m_first = first;
        m_second = second;
    }

    public String getFirst() {
        return m_first;
    }

    public SerializedCapabilities getSecond() {
        return m_second;
    }
}
