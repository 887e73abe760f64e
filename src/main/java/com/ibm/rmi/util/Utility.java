/*
 * Finds the helper, factory or class that belongs to a value during unmarshalling. getHelper and
 * getFactory build a class name from the value's class, or from the class named in its repository
 * id, plus a suffix; they load it through loadClassForClass and instantiate it. Load or
 * instantiation failures are recorded with Trc.ffdc and rethrown as MARSHAL with the cause
 * attached. readClassValue reads a ClassDesc's codebase and id and resolves the class through
 * RepositoryId.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers of the ORB: the line separator, and the helpers, factories and classes of values.
 */
public final class Utility
{
    private static final String CLASS = Utility.class.getName();

    public static final String LINE_SEP = System.lineSeparator();

    private Utility() {
    }

    /** The helper of an IDL value or box: the class's Helper, or the one that the id names. */
    public static BoxedValueHelper getHelper(Class cls, String codebase, String repId) {
        return newRelated(BoxedValueHelper.class, cls, codebase, repId, "Helper");
    }

    /** The factory registered with the ORB for the id, else the DefaultFactory of the class. */
    public static ValueFactory getFactory(Class cls, String codebase, org.omg.CORBA.ORB orb, String repId) {
        // The cast to the CORBA 2.3 ORB gives lookup_value_factory; a factory registered for the
        // id always wins over the default one.
        ValueFactory factory = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(repId);
        if (factory == null) {
            factory = newRelated(ValueFactory.class, cls, codebase, repId, "DefaultFactory");
        }
        return factory;
    }

    /** A new instance of the class named after the value's class (or id) and the suffix. */
    private static <T> T newRelated(Class<T> type, Class cls, String codebase, String repId, String suffix) {
        // With no class, the id decides: repId "IDL:omg.org/CORBA/WStringValue:1.0" and suffix
        // "Helper" give "org.omg.CORBA.WStringValueHelper", loaded with no loader.
        String name = ((cls != null) ? cls.getName() : RepositoryId.get(repId).getClassName()) + suffix;
        ClassLoader loader = (cls == null) ? null : cls.getClassLoader();
        try {
            Class related = loadClassForClass(name, codebase, loader, cls, loader);
            // Needs an accessible no-argument constructor; an instance of the wrong type fails the
            // cast and is reported like a missing class.
            return type.cast(related.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            Trc.ffdc(e, CLASS, "newRelated");
            MARSHAL m = new MARSHAL("No " + suffix + " " + name + " for " + repId, 1229126800,
                                    CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    /** Loads a class that belongs to relatedType: with the loader, else with the related loader. */
    public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
                                          Class relatedType, ClassLoader relatedLoader)
        throws ClassNotFoundException {
        try {
            return Util.loadClass(className, codebase, loader);
        } catch (ClassNotFoundException e) {
            // The related loader is tried only when it exists and differs from the first one;
            // otherwise the original exception propagates.
            if (relatedLoader == null || relatedLoader == loader) {
                throw e;
            }
            return Class.forName(className, false, relatedLoader);
        }
    }

    /** The class of a javax.rmi.CORBA.ClassDesc value, whose fields are its codebase and its id. */
    public static Class readClassValue(org.omg.CORBA.portable.InputStream in) {
        org.omg.CORBA_2_3.portable.InputStream in23 = (org.omg.CORBA_2_3.portable.InputStream) in;
        // The codebase is read before the id, in the order the ClassDesc fields are written.
        String codebase = (String) in23.read_value(String.class);
        String repId = (String) in23.read_value(String.class);
        try {
            return RepositoryId.get(repId).getClassFromType(codebase, null);
        } catch (ClassNotFoundException e) {
            Trc.ffdc(e, CLASS, "readClassValue");
            MARSHAL m = new MARSHAL("No class for " + repId, 1229126801, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }
}
