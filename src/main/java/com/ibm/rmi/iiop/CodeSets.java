/*
 * Builds and reads the encapsulated code set data of GIOP. The server side publishes component, a
 * client runs negotiate on the target profile and sends context, and a receiver runs apply on the
 * incoming service contexts. The chosen numbers end up on the connection, so later streams on it
 * share them.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;

import java.util.List;

/**
 * Code set negotiation: the TAG_CODE_SETS component that a server profile offers, and the
 * CodeSets service context (id 1) by which a client tells the sets it chose.
 */
public final class CodeSets
{
    static final int SERVICE_CONTEXT = 1;

    private CodeSets() {
    }

    /** This ORB's component: char ISO 8859-1 with UTF-8, wchar UTF-16. */
    public static byte[] component(ORB orb) {
        // Layout: the native char set, a sequence holding one conversion set, the native wchar
        // set, then an empty sequence.
        EncoderOutputStream enc = EncoderOutputStream.encapsulation(orb);
        enc.write_ulong(TcsToCharConverter.ISO_8859_1);
        enc.write_long(1);
        enc.write_ulong(TcsToCharConverter.UTF_8);
        enc.write_ulong(TcsToCharConverter.UTF_16);
        enc.write_long(0);
        return enc.toByteArray();
    }

    /**
     * Chooses the char and wchar sets for the profile: the server's native set when this ORB
     * converts it, else one of its conversion sets that this ORB knows; ISO 8859-1 and UTF-16
     * when the profile offers none. Returns null for a profile without code sets.
     */
    static int[] negotiate(ORB orb, Profile profile) {
        byte[] data = profile.getComponent(Profile.TAG_CODE_SETS);
        if (data == null) {
            return null;
        }
        EncoderInputStream in = EncoderInputStream.encapsulation(orb, data);
        // The two choose calls must run in this order, because each consumes its part of the
        // encapsulation. For example, a native char set of UTF-8 is kept; a native set this ORB
        // lacks, with a conversion list holding ISO 8859-1, gives ISO 8859-1; and no match gives
        // ISO 8859-1.
        int charSet = choose(in, TcsToCharConverter.ISO_8859_1, TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UTF_8);
        // All three arguments are UTF-16, so the wchar choice is UTF-16 in every case; the call
        // still consumes the wchar part.
        int wcharSet = choose(in, TcsToCharConverter.UTF_16, TcsToCharConverter.UTF_16, TcsToCharConverter.UTF_16);
        return new int[] {charSet, wcharSet};
    }

    private static int choose(EncoderInputStream in, int fallback, int first, int second) {
        int nativeSet = in.read_ulong();
        int[] conversions = new int[in.read_long()];
        in.read_ulong_array(conversions, 0, conversions.length);
        if (nativeSet == first || nativeSet == second) {
            return nativeSet;
        }
        for (int c : conversions) {
            if (c == first || c == second) {
                return c;
            }
        }
        return fallback;
    }

    /** The service context that tells the chosen sets. */
    static Object[] context(ORB orb, int charSet, int wcharSet) {
        EncoderOutputStream enc = EncoderOutputStream.encapsulation(orb);
        enc.write_ulong(charSet);
        enc.write_ulong(wcharSet);
        return new Object[] {SERVICE_CONTEXT, enc.toByteArray()};
    }

    /** Applies a CodeSets context, if the list has one, to the stream and its connection. */
    static void apply(ORB orb, List<Object[]> contexts, EncoderInputStream stream) {
        for (Object[] c : contexts) {
            // Each CodeSets context found is applied, so a later one overrides an earlier one.
            if ((Integer) c[0] == SERVICE_CONTEXT) {
                EncoderInputStream in = EncoderInputStream.encapsulation(orb, (byte[]) c[1]);
                stream.setCodeSets(in.read_ulong(), in.read_ulong());
                // A stream without a connection changes alone.
                if (stream.connection != null) {
                    stream.connection.charCodeSet = stream.charCodeSet;
                    stream.connection.wcharCodeSet = stream.wcharCodeSet;
                }
            }
        }
    }
}
