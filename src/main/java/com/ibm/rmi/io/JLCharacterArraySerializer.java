/*
 * Reads a Character[] by first reading a char[] with read_wchar_array, in the wchar code set.
 * boxed then builds the Character[] through Character[]::new, and cache stores that boxed array.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Character[], read as the char[] of its values: a varint length, then the chars as wchars.
 */
public class JLCharacterArraySerializer extends Serializer
{
    private static final JLCharacterArraySerializer INSTANCE = new JLCharacterArraySerializer();

    public static JLCharacterArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, char[]::new, in::read_wchar_array), Character[]::new));
    }
}
