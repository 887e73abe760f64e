package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The CodeBase of a sender, reached through its CodeBase reference.
 */
public class FVDCodeBaseDelegate implements CodeBase
{
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb, Object codeBaseRef) {
        throw new NO_IMPLEMENT("[6/7] sending contexts");
    }

    public FullValueDescription meta(String repositoryId) {
        throw new NO_IMPLEMENT("[6/7] sending contexts");
    }
}
