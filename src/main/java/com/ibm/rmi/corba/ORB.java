/*
 * Keeps the client's settings, bootstraps initial references and converts references to and from
 * "IOR:" strings. set_parameters must run first: it sets the bootstrap host and port, and it
 * creates the InitialNamingClient that the initial-reference calls forward to. References are
 * built as generic stubs whose delegate the SubcontractRegistry chooses for the IOR. Stringified
 * IORs are the IOR encapsulation in hex, and string_to_object reverses object_to_string exactly,
 * including the nil case. DII, contexts and TypeCode creation throw NO_IMPLEMENT through a shared
 * helper.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.iiop.EncoderInputStream;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * The client side of the ORB: its settings, initial references through the
 * InitialNamingClient, and stringified references. Settings come from the properties given to
 * ORB.init, then the system properties; -ORBInitialHost and -ORBInitialPort come from the
 * arguments.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    private static final String CLASS = ORB.class.getName();

    /**
     * Starts empty, so getProperty falls through to the system properties until set_parameters
     * supplies the caller's Properties.
     */
    private Properties props = new Properties();
    private String initialHost;
    private int initialPort;
    private boolean sinoClient;
    private InitialNamingClient initialNamingClient;
    /**
     * Created with this during construction, before set_parameters has run.
     */
    protected final SubcontractRegistry subcontractRegistry = new SubcontractRegistry(this);
    /**
     * ConcurrentHashMap lets factories be registered and looked up from several threads without a
     * lock.
     */
    private final Map<String, ValueFactory> valueFactories = new ConcurrentHashMap<>();

    protected void set_parameters(String[] args, Properties props) {
        if (props != null) {
            // The given Properties object is kept rather than copied or merged, so later changes
            // to it show in getProperty and getProperties.
            this.props = props;
        }
        // Property values come first; the command-line flags in the loop below override them.
        initialHost = getProperty("org.omg.CORBA.ORBInitialHost");
        String port = getProperty("org.omg.CORBA.ORBInitialPort");
        // i + 1 < args.length ignores a flag in last place that has no value, and ++i skips the
        // value so it is not read as a flag. For example, {"-ORBInitialPort", "900"} sets port to
        // "900".
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if (args[i].equals("-ORBInitialHost")) {
                initialHost = args[++i];
            } else if (args[i].equals("-ORBInitialPort")) {
                port = args[++i];
            }
        }
        // When neither a property nor an argument gave a value, the defaults are localhost and
        // port 2809.
        initialHost = (initialHost == null) ? "localhost" : initialHost;
        // A port that is not a number makes set_parameters throw NumberFormatException.
        initialPort = (port == null) ? 2809 : Integer.parseInt(port.trim());
        // Any value other than "false" in any case, including no value at all, turns this on.
        sinoClient = !"false".equalsIgnoreCase(getProperty("com.ibm.CORBA.SINOClient"));
        // A new client is made on every call, which drops any services URL set earlier.
        initialNamingClient = new InitialNamingClient(this);
        String servicesURL = getProperty("com.ibm.CORBA.ServicesURL");
        if (servicesURL != null) {
            try {
                // new URL only checks the syntax; a malformed value is recorded through Trc.ffdc
                // and then becomes BAD_PARAM.
                initialNamingClient.setServicesURL(new URL(servicesURL));
            } catch (MalformedURLException e) {
                Trc.ffdc(e, CLASS, "set_parameters");
                throw new BAD_PARAM(e.toString(), 1229126656, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    protected void set_parameters(java.applet.Applet app, Properties props) {
        // Applet initialisation always throws, and carries no minor code.
        throw new NO_IMPLEMENT("Applets are not supported");
    }

    /** A setting: the ORB's properties first, then the system properties. */
    public String getProperty(String name) {
        String value = props.getProperty(name);
        // Only a missing ORB property falls back to the system property, so a property set to an
        // empty value hides the system one.
        return (value != null) ? value : System.getProperty(name);
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        // The default applies only when the setting is absent; a value that is present but not a
        // number throws NumberFormatException.
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }

    public Properties getProperties() {
        return props;
    }

    public boolean isSINOClient() {
        return sinoClient;
    }

    public String getORBInitialHost() {
        return initialHost;
    }

    public int getORBInitialPort() {
        return initialPort;
    }

    /**
     * The bootstrap host and port are the initial host and port.
     */
    public String getBootstrapHost() {
        return initialHost;
    }

    public int getBootstrapPort() {
        return initialPort;
    }

    public Object getSubcontractRegistry() {
        return subcontractRegistry;
    }

    // ---- initial references ----

    public String[] list_initial_services() {
        // These calls need the InitialNamingClient that set_parameters creates.
        return initialNamingClient.list_initial_services();
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        return initialNamingClient.resolve_initial_references(id);
    }

    /** Resolves id at the first of the iiop://host:port modifiers that answers. */
    public org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] modifiers)
        throws InvalidName {
        return initialNamingClient.resolve_initial_references_remote(id, modifiers);
    }

    /** Lists the services of the first of the iiop://host:port modifiers that answers. */
    public String[] list_initial_services_remote(String[] modifiers) {
        return initialNamingClient.list_initial_services_remote(modifiers);
    }

    // ---- references ----

    /** A reference to the object of the IOR, with the client subcontract as its delegate. */
    public org.omg.CORBA.Object makeReference(IOR ior) {
        // Each call makes a new stub; the registry picks the delegate for this IOR.
        ObjectImpl obj = new com.ibm.org.omg.CORBA._ObjectStub();
        obj._set_delegate(subcontractRegistry.getClientSubcontract(ior));
        return obj;
    }

    /** "IOR:" and the hex digits of the IOR's encapsulation; a null reference gives a nil IOR. */
    public String object_to_string(org.omg.CORBA.Object obj) {
        // A null reference is encoded as an IOR built only from the ORB; a reference from another
        // ORB gets BAD_PARAM from ClientSubcontract.of.
        IOR ior = (obj == null) ? new IOR((com.ibm.rmi.iiop.ORB) this)
                                : ClientSubcontract.of(obj).getIOR();
        StringBuilder sb = new StringBuilder("IOR:");
        for (byte b : ior.toEncapsulation()) {
            // Two lowercase hex digits per byte, high nibble first. Masking after the shift keeps
            // negative bytes to two digits, so -1 gives "ff" and -91 gives "a5".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** The reference of an "IOR:" string; anything else gives BAD_PARAM. */
    public org.omg.CORBA.Object string_to_object(String str) {
        // The prefix is matched without regard to case, and since "IOR:" has four characters an
        // odd total length means an odd number of hex digits; for example, "IOR:0" is rejected.
        if (str == null || !str.regionMatches(true, 0, "IOR:", 0, 4) || str.length() % 2 != 0) {
            throw new BAD_PARAM("Not a stringified IOR: " + str, 1229126657, CompletionStatus.COMPLETED_NO);
        }
        byte[] data = new byte[(str.length() - 4) / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit accepts both cases and returns -1 for any other character, which the
            // check below rejects.
            int hi = Character.digit(str.charAt(4 + 2 * i), 16);
            int lo = Character.digit(str.charAt(5 + 2 * i), 16);
            if (hi < 0 || lo < 0) {
                throw new BAD_PARAM("Not a hex digit in " + str, 1229126658, CompletionStatus.COMPLETED_NO);
            }
            // For example, "a5" gives 10 << 4 | 5 = 165, stored as the byte -91.
            data[i] = (byte) (hi << 4 | lo);
        }
        IOR ior = new IOR((com.ibm.rmi.iiop.ORB) this);
        try {
            // A MARSHAL from a malformed encapsulation becomes BAD_PARAM, with the MARSHAL kept as
            // its cause.
            ior.read(EncoderInputStream.encapsulation((com.ibm.rmi.iiop.ORB) this, data));
        } catch (org.omg.CORBA.MARSHAL e) {
            BAD_PARAM bp = new BAD_PARAM("Bad IOR: " + e.getMessage(), 1229126659, CompletionStatus.COMPLETED_NO);
            bp.initCause(e);
            throw bp;
        }
        // A nil IOR gives a null reference, so a null passed to object_to_string comes back as
        // null.
        return ior.isNil() ? null : makeReference(ior);
    }

    // ---- value factories ----

    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        // Replaces any factory already registered for the id and returns the one it replaced, or
        // null.
        return valueFactories.put(id, factory);
    }

    /** The factory registered for the repository id, or null. */
    public ValueFactory lookup_value_factory(String id) {
        return valueFactories.get(id);
    }

    // ---- the OMG calls that this ORB does not support ----

    private static NO_IMPLEMENT unsupported(String what) {
        // Every unsupported call shares this minor code and COMPLETED_NO, since nothing was sent.
        return new NO_IMPLEMENT(what + " is not supported", 1229126667, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.NVList create_list(int count) {
        // No DII call below builds anything: each one throws at once.
        throw unsupported("DII");
    }

    public org.omg.CORBA.NamedValue create_named_value(String s, org.omg.CORBA.Any any, int flags) {
        throw unsupported("DII");
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        throw unsupported("DII");
    }

    public org.omg.CORBA.ContextList create_context_list() {
        throw unsupported("DII");
    }

    public org.omg.CORBA.Context get_default_context() {
        throw unsupported("Contexts");
    }

    public org.omg.CORBA.Environment create_environment() {
        throw unsupported("DII");
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) {
        throw unsupported("DII");
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) {
        throw unsupported("DII");
    }

    public boolean poll_next_response() {
        throw unsupported("DII");
    }

    public org.omg.CORBA.Request get_next_response() {
        throw unsupported("DII");
    }

    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        // TypeCodes cannot be built here; the TypeCode factory calls all throw.
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode d,
                                                  org.omg.CORBA.UnionMember[] members) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode original) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode element) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) {
        throw unsupported("TypeCode creation");
    }

    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode element) {
        throw unsupported("TypeCode creation");
    }
}
