/*
 * Holds one IIOP profile and converts it to and from the body of its CDR encapsulation: read
 * parses the version, host, port, object key and, when the minor version is above 0, the tagged
 * components, and write emits the same fields in the same order. Components are kept as raw pairs
 * of tag and octets and are looked up by tag. The minor version can change after construction,
 * which changes whether write and getComponent see the components. The host's IP address is
 * resolved on first request and then cached.
 */
package com.ibm.CORBA.iiop;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IIOP profile (TAG_INTERNET_IOP): its IIOP version, host, port, object key and, from
 * IIOP 1.1 on, its tagged components.
 */
public class Profile
{
    public static final int TAG_INTERNET_IOP = 0;
    public static final int TAG_CODE_SETS = 1;
    public static final int TAG_JAVA_CODEBASE = 25;

    private final byte major;
    private byte minor;
    private final String host;
    private final int port;
    private final ObjectKey objectKey;
    /** Pairs of component tag (Integer) and component data (byte[]). */
    private final List<Object[]> components;
    private String ipAddress;

    public Profile(byte major, byte minor, String host, int port, ObjectKey objectKey,
                   List<Object[]> components) {
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.objectKey = objectKey;
        this.components = components;
    }

    /** Reads the profile body from the stream over its encapsulation. */
    public static Profile read(InputStream in) {
        byte major = in.read_octet();
        byte minor = in.read_octet();
        String host = in.read_string();
        // The port is an unsigned short on the wire; the mask keeps ports above 32767 positive, so
        // the octets FF FF read as 65535, not -1.
        int port = in.read_ushort() & 0xffff;
        ObjectKey key = new ObjectKey(readOctets(in));
        List<Object[]> components = new ArrayList<>();
        // IIOP 1.0 profiles carry no component list, so the list is read only for minor versions 1
        // and up.
        if (minor > 0) {
            int count = in.read_long();
            for (int i = 0; i < count; i++) {
                int tag = in.read_ulong();
                components.add(new Object[] {tag, readOctets(in)});
            }
        }
        return new Profile(major, minor, host, port, key, components);
    }

    /** Reads an octet sequence: a long count, then the octets. */
    public static byte[] readOctets(InputStream in) {
        int length = in.read_long();
        // A negative count is rejected before the array is allocated; a positive count is
        // allocated as read.
        if (length < 0) {
            throw new org.omg.CORBA.MARSHAL("Invalid sequence length " + length, 1229126660,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        byte[] data = new byte[length];
        in.read_octet_array(data, 0, length);
        return data;
    }

    /** Writes the profile body into the stream of its encapsulation. */
    public void write(OutputStream out) {
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        // The cast keeps the low 16 bits, so a port of 65535 is written as the short -1 and reads
        // back as 65535.
        out.write_ushort((short) port);
        byte[] key = objectKey.getBytes();
        out.write_long(key.length);
        out.write_octet_array(key, 0, key.length);
        // Mirrors read: at minor 0 the components are left out even when the list holds some.
        if (minor > 0) {
            out.write_long(components.size());
            for (Object[] c : components) {
                byte[] data = (byte[]) c[1];
                out.write_ulong((Integer) c[0]);
                out.write_long(data.length);
                out.write_octet_array(data, 0, data.length);
            }
        }
    }

    /** The data of the first component with the tag, or null. */
    public byte[] getComponent(int tag) {
        // A profile at minor 0 reports no components, even when it was built with some.
        if (minor > 0) {
            for (Object[] c : components) {
                if ((Integer) c[0] == tag) {
                    return (byte[]) c[1];
                }
            }
        }
        return null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Synchronized so that concurrent callers trigger one lookup; an unresolvable host caches and
     * returns the host name itself.
     */
    public synchronized String getHostIPAddress() {
        if (ipAddress == null) {
            try {
                ipAddress = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                ipAddress = host;
            }
        }
        return ipAddress;
    }

    public ObjectKey getObjectKey() {
        return objectKey;
    }

    public byte getMinor() {
        return minor;
    }

    public void setMinor(byte minor) {
        this.minor = minor;
    }

    public String toString() {
        return "IIOP " + major + "." + minor + " " + host + ":" + port + " key=" + objectKey;
    }
}
