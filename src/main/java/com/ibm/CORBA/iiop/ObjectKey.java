/*
 * Wraps the octets of an object key so that keys compare and hash by content, which lets them
 * serve as map keys. getBytes hands out a copy, but the constructor keeps the caller's array as
 * given, so the caller must not change that array afterward. toString maps each octet to one
 * character through ISO-8859-1, so every key prints without decoding errors.
 */
package com.ibm.CORBA.iiop;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The object key of a profile: the octets by which a server finds the object.
 */
public final class ObjectKey
{
    /** The key of the bootstrap (simple initial naming) object. */
    private static final ObjectKey SINO_KEY = new ObjectKey("INIT".getBytes(StandardCharsets.ISO_8859_1));

    private final byte[] bytes;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ObjectKey getSINOKey() {
        return SINO_KEY;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
