/*
 * Reads a Short[]. It first reads a short[] through the shared array helper, then boxes each
 * element into a new Short[], and caches that boxed array under the value's index.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Short[], read as the short[] of its values: a varint length, then the shorts, two octets each.
 */
public class JLShortArraySerializer extends Serializer
{
    private static final JLShortArraySerializer INSTANCE = new JLShortArraySerializer();

    public static JLShortArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        // The index is taken before the length is read. The boxed Short[], not the short[], is
        // what the cache and the caller receive.
        return cache(in, index(in), boxed(array(in, short[]::new, in::read_short_array), Short[]::new));
    }
}
