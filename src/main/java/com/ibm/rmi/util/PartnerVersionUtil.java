/*
 * Holds the major and minor levels this ORB announces to peers, and tells whether a peer's major
 * level marks a JDK 1.4 or later ORB.
 */
package com.ibm.rmi.util;

/**
 * The partner version of this ORB: the major level (printed in hex) and the minor level that it
 * announces to its peers.
 */
public final class PartnerVersionUtil
{
    public static final short ORB_MAJOR = 0x1727;
    public static final short ORB_MINOR = 2;

    /** The first major level of the ORBs that run on JDK 1.4 and later. */
    private static final short ORB_14_MAJOR = 0x1400;

    private PartnerVersionUtil() {
    }

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        // Only the major level decides, so ORB_MAJOR (0x1727) itself passes.
        return major >= ORB_14_MAJOR;
    }
}
