package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

public class DoubleArraySerializer extends Serializer
{
    private static final DoubleArraySerializer INSTANCE = new DoubleArraySerializer();

    public static DoubleArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) throws IOException {
        throw new NO_IMPLEMENT("[7/7] IDR");
    }
}
