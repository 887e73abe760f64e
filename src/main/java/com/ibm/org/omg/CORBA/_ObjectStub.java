/*
 * Stubs references typed only as CORBA Object; _ids returns a copy, so the shared id array never
 * changes.
 */
package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A stub of the plain CORBA Object type, for references whose interface is not known.
 */
public class _ObjectStub extends ObjectImpl
{
    private static final String[] __ids = {"IDL:omg.org/CORBA/Object:1.0"};

    public String[] _ids() {
        return __ids.clone();
    }
}
