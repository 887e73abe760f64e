package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference: a type id and the profiles that say where the object is.
 */
public abstract class IOR
{
    /** The IIOP profile, or null when the reference has none. */
    public abstract Profile getProfile();
}
