package com.priterex.android.essentialkit.common;

/**
 * Carries a byte array across the JNI boundary to Unity.
 */
public class BytesWrapper {
    private final byte[] bytes;

    public BytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
