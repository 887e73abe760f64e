/*
 * Hands the offset that an indirection points to straight to IndirectionException, whose public
 * offset field carries it to whoever catches the exception.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.IndirectionException;

/**
 * An indirection to a value that is not read yet, or not read at all; offset is where it points.
 * The value handler resolves it when the value is one still being read.
 */
public class FastIndirectionException extends IndirectionException
{
    public FastIndirectionException(int offset) {
        super(offset);
    }
}
