/*
 * Wraps a remote CodeBase reference so that it can be used as a local CodeBase. meta sends a
 * "meta" request with the repository id and reads the reply with the standard
 * FullValueDescriptionHelper. It then copies only the supported interfaces and type code into this
 * package's FullValueDescription. A RemarshalException repeats the request, and an
 * ApplicationException becomes UNKNOWN.
 */
package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The CodeBase of a sender, reached through its CodeBase reference: meta is a remote call.
 */
public class FVDCodeBaseDelegate implements CodeBase
{
    private final ObjectImpl codeBase;

    private FVDCodeBaseDelegate(ObjectImpl codeBase) {
        this.codeBase = codeBase;
    }

    /** The CodeBase at the IOR (a com.ibm.rmi.IOR) that the sender gave. */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb, Object codeBaseRef) {
        // orb must be this package's ORB and codeBaseRef an IOR; otherwise the casts throw
        // ClassCastException.
        return new FVDCodeBaseDelegate((ObjectImpl) ((ORB) orb).makeReference((IOR) codeBaseRef));
    }

    /** The sender's description of the value type, of which the interfaces and type code are kept. */
    public FullValueDescription meta(String repositoryId) {
        // Each pass builds a new request, so a RemarshalException sends the call again to wherever
        // the reference now points.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = codeBase._request("meta", true);
                out.write_string(repositoryId);
                in = codeBase._invoke(out);
                org.omg.CORBA.ValueDefPackage.FullValueDescription description = FullValueDescriptionHelper.read(in);
                // All other fields of the returned description keep their defaults.
                FullValueDescription fvd = new FullValueDescription();
                fvd.supported_interfaces = description.supported_interfaces;
                fvd.type = description.type;
                return fvd;
            } catch (RemarshalException e) {
                // again, at the forwarded object
            } catch (ApplicationException e) {
                // The repository id of the application exception becomes the message of the
                // UNKNOWN.
                throw new UNKNOWN(e.getId(), 1229126804, CompletionStatus.COMPLETED_MAYBE);
            } finally {
                // Runs on every pass, including when no reply was read and in is still null.
                codeBase._releaseReply(in);
            }
        }
    }
}
