package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

public class IntArraySerializer extends Serializer
{
    private static final IntArraySerializer INSTANCE = new IntArraySerializer();

    public static IntArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) throws IOException {
        throw new NO_IMPLEMENT("[7/7] IDR");
    }
}
