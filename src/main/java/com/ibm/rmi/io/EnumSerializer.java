package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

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
        throw new NO_IMPLEMENT("[7/7] IDR");
    }
}
