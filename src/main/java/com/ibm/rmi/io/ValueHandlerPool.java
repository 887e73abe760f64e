package com.ibm.rmi.io;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Lends value handlers to the readers.
 */
public final class ValueHandlerPool
{
    private ValueHandlerPool() {
    }

    public static ValueHandlerImpl getValueHandler() {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static void returnValueHandler(ValueHandlerImpl handler) {
        throw new NO_IMPLEMENT("[6/7] values");
    }
}
