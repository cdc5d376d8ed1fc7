package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's capability pair (JNI): a capability name and its value.
 */
public class SerializedCapability {
    private final String m_first;
    private final String m_second;

    public SerializedCapability(String first, String second) {
        m_first = first;
        m_second = second;
    }

    public String getFirst() {
        return m_first;
    }

    public String getSecond() {
        return m_second;
    }
}
