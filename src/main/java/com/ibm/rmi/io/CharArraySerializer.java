/*
 * Reads a char[] through array with read_wchar_array, so each char is decoded in the stream's
 * wchar code set. The index is taken first, and cache then gets the array.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A char[]: a varint length, then the chars as wchars.
 */
public class CharArraySerializer extends Serializer
{
    private static final CharArraySerializer INSTANCE = new CharArraySerializer();

    public static CharArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, char[]::new, in::read_wchar_array));
    }
}
