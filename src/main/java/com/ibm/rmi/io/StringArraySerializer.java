/*
 * Reads a String[]: a varint count, then each string read directly with read_string. The array is
 * cached only after all its elements are read, under the index taken before the count.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A String[]: a varint count, then the elements as IDR strings.
 */
public class StringArraySerializer extends Serializer
{
    private static final StringArraySerializer INSTANCE = new StringArraySerializer();

    public static StringArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        int index = index(in);
        // A negative count is refused by count, so the array size here is always zero or more.
        String[] array = new String[count(in)];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.read_string();
        }
        return cache(in, index, array);
    }
}
