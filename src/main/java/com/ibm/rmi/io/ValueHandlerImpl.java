/*
 * Wraps one RMI-IIOP value handler from Util.createValueHandler and one IIOPInputStream bridge per
 * instance; readers borrow instances from ValueHandlerPool. readValue hands the whole value read
 * to the wrapped handler and only turns an EnumDesc result into the named enum constant.
 * getRunTimeCodeBase wraps the handler's CodeBase in LocalCodeBase. LocalCodeBase answers meta by
 * calling the wrapped object's meta reflectively and copying two fields of the result into this
 * ORB's FullValueDescription. Class-loading and reflection failures surface as MARSHAL carrying
 * the original cause.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.rmi.CORBA.EnumDesc;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.SendingContext.RunTime;

/**
 * The value handler of the ORB's readers: values go to the RMI-IIOP value handler of
 * javax.rmi.CORBA.Util; the bridge holds the stream and sender for the IDR reader.
 */
public class ValueHandlerImpl
{
    /**
     * Created once per instance, so a pooled instance keeps the same handler for its whole life.
     */
    private final ValueHandler handler = Util.createValueHandler();
    private final IIOPInputStream bridge = new IIOPInputStream();

    /** The value; an enum comes from the handler as an EnumDesc and is turned into its constant. */
    public Serializable readValue(org.omg.CORBA.portable.InputStream in, int offset, Class cls,
                                  String repositoryId, RunTime sender) {
        Serializable value = handler.readValue(in, offset, cls, repositoryId, sender);
        // Any result other than an EnumDesc, including null, is returned exactly as the handler
        // gave it.
        if (value instanceof EnumDesc) {
            EnumDesc desc = (EnumDesc) value;
            try {
                // The class is loaded by name with no codebase and no loader. For enum Op { PLUS {
                // ... } }, the class of PLUS is not itself an enum, so its superclass Op is used.
                // An unknown constant name makes Enum.valueOf throw IllegalArgumentException,
                // which is not caught here.
                Class type = Util.loadClass(desc.className, null, null);
                // a constant with a body has a class of its own, whose superclass is the enum
                return Enum.valueOf((type.isEnum() ? type : type.getSuperclass()).asSubclass(Enum.class), desc.value);
            } catch (ClassNotFoundException e) {
                // A missing class becomes MARSHAL, with the ClassNotFoundException as its cause.
                throw marshal(e);
            }
        }
        return value;
    }

    /** The CodeBase of this process: the RMI-IIOP value handler's, as a CodeBase of this ORB. */
    public RunTime getRunTimeCodeBase() {
        // Makes a new wrapper on every call; the wrapper holds the handler's CodeBase, not this
        // instance.
        return new LocalCodeBase(handler.getRunTimeCodeBase());
    }

    public IIOPInputStream getInputStreamBridge() {
        // Returns the same bridge every time. ValueHandlerPool clears its stream and sender when
        // the instance is returned.
        return bridge;
    }

    private static MARSHAL marshal(Throwable cause) {
        // Uses the cause's toString as the message and COMPLETED_NO as the status, then chains the
        // cause so the stack trace shows the original failure.
        MARSHAL m = new MARSHAL(cause.toString(), 1229126802, CompletionStatus.COMPLETED_NO);
        m.initCause(cause);
        return m;
    }

    /** Describes the local classes through the value handler's CodeBase and its meta operation. */
    static class LocalCodeBase extends ObjectImpl implements RunTime, CodeBase
    {
        /**
         * The RMI-IIOP handler's own CodeBase object. It is reached only through reflection, in
         * meta.
         */
        private final RunTime codeBase;

        LocalCodeBase(RunTime codeBase) {
            this.codeBase = codeBase;
        }

        public String[] _ids() {
            // The single repository id that this object reports as its type.
            return new String[] {"IDL:omg.org/SendingContext/CodeBase:1.0"};
        }

        public FullValueDescription meta(String repositoryId) {
            try {
                // Looks up a public meta(String) on the object's runtime class. If the method is
                // missing, NoSuchMethodException is caught below as a
                // ReflectiveOperationException.
                Object description = codeBase.getClass().getMethod("meta", String.class)
                                             .invoke(codeBase, repositoryId);
                Class type = description.getClass();
                FullValueDescription fvd = new FullValueDescription();
                // Only supported_interfaces and type are copied; every other field of the new
                // description keeps its default value.
                fvd.supported_interfaces = (String[]) type.getField("supported_interfaces").get(description);
                fvd.type = (TypeCode) type.getField("type").get(description);
                return fvd;
            } catch (InvocationTargetException e) {
                // A RuntimeException thrown by meta, such as a CORBA system exception, passes
                // through unchanged. Any other cause, whether checked or an Error, is wrapped in
                // MARSHAL.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw marshal(e.getCause());
            } catch (ReflectiveOperationException e) {
                // Catches a missing method or field, and access failures, raised while reflecting
                // on the CodeBase or its result.
                throw marshal(e);
            }
        }
    }
}
