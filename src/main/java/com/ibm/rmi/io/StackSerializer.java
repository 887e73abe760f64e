/*
 * Reads a Stack through Serializer.fill. Elements are added in arrival order, so the last one read
 * ends up on top of the stack.
 */
package com.ibm.rmi.io;

import java.util.Stack;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.Stack: a varint count, then the elements as values.
 */
public class StackSerializer extends Serializer
{
    private static final StackSerializer INSTANCE = new StackSerializer();

    public static StackSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new Stack());
    }
}
