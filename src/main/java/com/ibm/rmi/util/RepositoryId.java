/*
 * Turns a repository id into the Java class it names, builds ids for expected classes, and reads
 * the bits of value tags. get parses the id once: the constructor picks the RMI or IDL parser by
 * prefix and keeps the unescaped class name. getClassFromType, isProxy and Utility's helper lookup
 * all read that cached name. createForAnyType goes the other way, from a class to an id, through
 * an IDL helper or the shared value handler.
 */
package com.ibm.rmi.util;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Repository ids of values and the bits of value tags. An RMI id is "RMI:" class name ":" hash
 * [":" serialVersionUID], with characters that are not IDL identifier characters escaped as
 * \Uxxxx; an IDL id is "IDL:" prefix/module/name ":" version.
 */
public class RepositoryId
{
    public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    private static final String kValuePrefix = "RMI:";
    private static final String kIDLPrefix = "IDL:";
    /**
     * Created once when the class loads and shared by every createForAnyType call.
     */
    private static final ValueHandler valueHandler = Util.createValueHandler();

    private final String repId;
    /** The Java class name that the id names; empty when it names none. */
    private final String className;

    private RepositoryId(String repId) {
        this.repId = repId;
        // Any other prefix leaves className empty, which getClassFromType turns into a
        // ClassNotFoundException instead of a load attempt.
        this.className = repId.startsWith(kValuePrefix) ? rmiClassName(repId)
                       : repId.startsWith(kIDLPrefix) ? idlClassName(repId) : "";
    }

    public static RepositoryId get(String repId) {
        return new RepositoryId(repId);
    }

    /** The class name of an RMI id, unescaped. */
    private static String rmiClassName(String repId) {
        // The name runs up to the first colon after the prefix, or to the end if there is none;
        // "RMI:a.B:1234" gives "a.B".
        int end = repId.indexOf(':', kValuePrefix.length());
        String name = repId.substring(kValuePrefix.length(), end < 0 ? repId.length() : end);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            // An escape needs "\U" and four hex digits: "a\U0024b" becomes "a$b", with i += 5 plus
            // the loop's increment skipping all six characters; a short or malformed escape is
            // copied as it stands.
            if (name.startsWith("\\U", i) && name.length() >= i + 6
                && name.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}")) {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(name.charAt(i));
            }
        }
        return sb.toString();
    }

    /** The Java name of an IDL id: a dotted prefix such as omg.org becomes the package org.omg. */
    private static String idlClassName(String repId) {
        // The version follows the last colon; when that colon is the prefix's own (index 3), the
        // whole rest is the name. For "IDL:omg.org/CORBA/WStringValue:1.0" the name is
        // "omg.org/CORBA/WStringValue".
        int end = repId.lastIndexOf(':');
        String name = repId.substring(kIDLPrefix.length(), end < kIDLPrefix.length() ? repId.length() : end);
        String[] parts = name.split("/");
        String[] prefix = parts[0].split("\\.");
        StringBuilder sb = new StringBuilder();
        // Prefix segments are appended in reverse with dots only between them, then each module
        // follows, so the example becomes "org.omg.CORBA.WStringValue".
        for (int i = prefix.length - 1; i >= 0; i--) {
            sb.append(prefix[i]).append(i > 0 ? "." : "");
        }
        for (int i = 1; i < parts.length; i++) {
            sb.append('.').append(parts[i]);
        }
        return sb.toString();
    }

    /** The id of an expected class: its helper's id for an IDL entity, else the RMI id. */
    public static String createForAnyType(Class cls) {
        if (cls == null) {
            // no type information and no expected type: the id names no class
            return "";
        }
        if (IDLEntity.class.isAssignableFrom(cls)) {
            try {
                // The helper class is the entity's name plus "Helper", loaded with the entity's
                // own loader, and its static id() supplies the id.
                Class helper = Utility.loadClassForClass(cls.getName() + "Helper", null, cls.getClassLoader(),
                                                         cls, cls.getClassLoader());
                return (String) helper.getMethod("id").invoke(null);
            } catch (ReflectiveOperationException e) {
                // If the helper is missing or id() cannot be called, the id is built from the
                // class name: a.b.C gives "IDL:a/b/C:1.0".
                return kIDLPrefix + cls.getName().replace('.', '/') + ":1.0";
            }
        }
        // Strings have the WStringValue id and classes the ClassDesc id
        return valueHandler.getRMIRepositoryID(cls);
    }

    /** The same id for every partner version. */
    public static String createForAnyType(Class cls, boolean unused, byte partnerMajor, byte partnerMinor) {
        return createForAnyType(cls);
    }

    /** Bit 3 of a value tag: the value is written in chunks. */
    public static boolean isChunkedEncoding(int tag) {
        // Tag 10 (binary 1010) has bit 3 set, so it is chunked, has no codebase, and getTypeInfo
        // gives 2.
        return (tag & 8) != 0;
    }

    /** Bit 0 of a value tag: a codebase URL follows the tag. */
    public static boolean isCodeBasePresent(int tag) {
        return (tag & 1) != 0;
    }

    /** Bits 1 and 2 of a value tag: 0 no repository id, 2 one id, 6 a list of ids. */
    public static int getTypeInfo(int tag) {
        // The mask keeps the bits in place rather than shifting them, so the results are 0, 2, 4
        // or 6; tag 14 gives 6.
        return tag & 6;
    }

    public static String getKValuePrefix() {
        return kValuePrefix;
    }

    /** Escapes the characters beyond ISO 8859-1 as \Uxxxx. */
    public static String escape(String repId) {
        StringBuilder sb = new StringBuilder();
        for (char c : repId.toCharArray()) {
            if (c > 0xff) {
                sb.append(String.format("\\U%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An RMI id of a dynamic proxy class. */
    public boolean isProxy() {
        // className is already unescaped, so an id that spells the dollar sign as \U0024 still
        // matches; only the simple name after the last dot is tested.
        return repId.startsWith(kValuePrefix)
            && className.substring(className.lastIndexOf('.') + 1).startsWith("$Proxy");
    }

    String getClassName() {
        return className;
    }

    public boolean isIDLType() {
        return repId.startsWith(kIDLPrefix);
    }

    public Class getClassFromType() throws ClassNotFoundException {
        // Passes neither a codebase nor a loader to the three-argument form.
        return getClassFromType(null, null);
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        // the ids that createForAnyType gives String and Class
        if (repId.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            return String.class;
        }
        if (repId.equals(kClassDescValueRepID)) {
            return Class.class;
        }
        // Reached for ids with neither prefix; the WStringValue and ClassDesc ids are answered
        // above without loading.
        if (className.length() == 0) {
            throw new ClassNotFoundException("No class in repository id '" + repId + "'");
        }
        return Util.loadClass(className, codebase, loader);
    }

    /** The expected class when the id names it, else the named class (by default with its loader). */
    public Class getClassFromType(Class expected, String codebase, ClassLoader loader, byte partnerMajor,
                                  byte partnerMinor) throws ClassNotFoundException {
        // An exact name match returns the expected class without loading, so the caller's class
        // and loader are kept.
        if (expected != null && expected.getName().equals(className)) {
            return expected;
        }
        if (loader == null && expected != null) {
            // A caller-supplied loader always wins; otherwise the expected class's loader is tried
            // for the named class.
            loader = expected.getClassLoader();
        }
        return getClassFromType(codebase, loader);
    }
}
