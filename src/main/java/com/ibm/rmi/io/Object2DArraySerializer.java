package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

public class Object2DArraySerializer extends Serializer
{
    private static final Object2DArraySerializer INSTANCE = new Object2DArraySerializer();

    public static Object2DArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) throws IOException {
        throw new NO_IMPLEMENT("[7/7] IDR");
    }
}
