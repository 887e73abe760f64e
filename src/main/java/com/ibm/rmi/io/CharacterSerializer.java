/*
 * Reads one char with read_wchar, in the stream's wchar code set. It is boxed as a Character for
 * cache, under the index that was taken beforehand.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Character: its primitive value, a wchar.
 */
public class CharacterSerializer extends Serializer
{
    private static final CharacterSerializer INSTANCE = new CharacterSerializer();

    public static CharacterSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_wchar());
    }
}
