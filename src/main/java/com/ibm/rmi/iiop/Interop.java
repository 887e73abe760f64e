/*
 * Holds interoperability switches that are read once, when the ORB builds this object, from the
 * ORB's properties. Each switch is a Flag whose inUse answer is fixed at construction and never
 * changes afterwards.
 */
package com.ibm.rmi.iiop;

/**
 * Interoperability switches of the ORB, read from its settings.
 */
public final class Interop
{
    /** A switch that is on or off. */
    public static final class Flag
    {
        private final boolean on;

        Flag(boolean on) {
            this.on = on;
        }

        public boolean inUse() {
            return on;
        }
    }

    /**
     * Repository ids read in the negotiated char code set and escaped, instead of in ISO 8859-1:
     * off unless com.ibm.CORBA.UseAlternativeRepIDEncoding is true.
     */
    public final Flag useAlternativeRepIDEncoding;

    Interop(ORB orb) {
        // Boolean.parseBoolean gives false for a missing (null) property and for any text other
        // than true in any case, so the flag is off by default.
        useAlternativeRepIDEncoding =
            new Flag(Boolean.parseBoolean(orb.getProperty("com.ibm.CORBA.UseAlternativeRepIDEncoding")));
    }
}
