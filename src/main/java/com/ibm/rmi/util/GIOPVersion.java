/*
 * An immutable GIOP major.minor pair; the 1.0, 1.1 and 1.2 instances are shared from a table, and
 * only 1.0 refuses wide characters.
 */
package com.ibm.rmi.util;

/**
 * A GIOP protocol version, major.minor.
 */
public final class GIOPVersion
{
    private static final GIOPVersion[] V1 = {new GIOPVersion(1, 0), new GIOPVersion(1, 1), new GIOPVersion(1, 2)};

    private final int major;
    private final int minor;

    private GIOPVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(int major, int minor) {
        // Major 1 with minor 0 to 2 indexes V1 directly, so getGIOPVersion(1, 2) returns V1[2];
        // any other pair, such as 2.0, gets a fresh object.
        return (major == 1 && minor >= 0 && minor <= 2) ? V1[minor] : new GIOPVersion(major, minor);
    }

    /** GIOP 1.0 has no wide characters; later versions carry them. */
    public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb) {
        return major > 1 || minor > 0;
    }
}
