package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

public class CharacterSerializer extends Serializer
{
    private static final CharacterSerializer INSTANCE = new CharacterSerializer();

    public static CharacterSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) throws IOException {
        throw new NO_IMPLEMENT("[7/7] IDR");
    }
}
