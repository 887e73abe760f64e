/*
 * Reads one boolean with read_boolean. Autoboxing turns it into the Boolean that cache receives,
 * along with the index that was taken first.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Boolean: its primitive value, an octet.
 */
public class BooleanSerializer extends Serializer
{
    private static final BooleanSerializer INSTANCE = new BooleanSerializer();

    public static BooleanSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_boolean());
    }
}
