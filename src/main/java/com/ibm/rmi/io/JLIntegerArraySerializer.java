package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

public class JLIntegerArraySerializer extends Serializer
{
    private static final JLIntegerArraySerializer INSTANCE = new JLIntegerArraySerializer();

    public static JLIntegerArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) throws IOException {
        throw new NO_IMPLEMENT("[7/7] IDR");
    }
}
