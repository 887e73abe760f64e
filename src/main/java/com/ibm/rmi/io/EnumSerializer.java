/*
 * Reads an enum constant by loading the class named in the first string and looking up the
 * constant named in the second. read delegates to readFromClass, which captures the index before
 * either string is read.
 */
package com.ibm.rmi.io;

import java.io.IOException;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.InputStream;

/**
 * An enum constant: the name of its enum class, then the constant's name, both IDR strings.
 */
public class EnumSerializer extends Serializer
{
    private static final EnumSerializer INSTANCE = new EnumSerializer();

    public static EnumSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) throws IOException {
        return readFromClass(in, null);
    }

    public Object readFromClass(InputStream in, Object unused) throws IOException {
        int index = index(in);
        try {
            // Util.loadClass is called with no codebase and no class loader.
            Class cls = Util.loadClass(in.read_string(), null, null);
            // Enum.valueOf throws IllegalArgumentException for an unknown constant name or for a
            // class that is not an enum. That case, like a class that cannot be found, is rethrown
            // as IOException.
            return cache(in, index, Enum.valueOf(cls, in.read_string()));
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
