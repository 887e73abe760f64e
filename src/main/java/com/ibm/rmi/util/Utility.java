package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Helpers of the ORB: the line separator, and the helpers, factories and classes of values.
 */
public final class Utility
{
    public static final String LINE_SEP = System.lineSeparator();

    private Utility() {
    }

    public static org.omg.CORBA.portable.BoxedValueHelper getHelper(Class cls, String codebase, String repId) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static org.omg.CORBA.portable.ValueFactory getFactory(Class cls, String codebase,
                                                                  org.omg.CORBA.ORB orb, String repId) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
                                          Class relatedType, ClassLoader relatedLoader)
        throws ClassNotFoundException {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static Class readClassValue(org.omg.CORBA.portable.InputStream in) {
        throw new NO_IMPLEMENT("[6/7] values");
    }
}
