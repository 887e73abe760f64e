/*
 * Reads and writes an IOR as CDR: the type id, then a count, then each tagged profile as an octet
 * sequence. Only the first TAG_INTERNET_IOP profile is parsed into a Profile; its slot in the list
 * holds null data, and write re-encodes the Profile into that slot, so changes to it, such as its
 * minor version, reach the output. Every other profile is copied back byte for byte, in its
 * original order. Equality and hash codes compare the full encapsulated bytes, so each call
 * marshals both IORs again.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IOR as it travels: the type id and the tagged profiles; the first IIOP profile is parsed.
 * Profiles of other tags are kept as they came.
 */
public class IOR extends com.ibm.CORBA.iiop.IOR
{
    private final ORB orb;
    private String typeId = "";
    /** Pairs of profile tag (Integer) and profile data (byte[]), in stream order. */
    private final List<Object[]> profiles = new ArrayList<>();
    private Profile profile;

    public IOR(ORB orb) {
        this.orb = orb;
    }

    public IOR(ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = profile;
        // The null marks the one slot that write fills by encoding the parsed profile.
        profiles.add(new Object[] {Profile.TAG_INTERNET_IOP, null});
    }

    public void read(InputStream in) {
        typeId = in.read_string();
        int count = in.read_long();
        for (int i = 0; i < count; i++) {
            int tag = in.read_ulong();
            byte[] data = Profile.readOctets(in);
            // Later IIOP profiles fail the profile == null test and are kept raw.
            if (tag == Profile.TAG_INTERNET_IOP && profile == null) {
                profile = Profile.read(openEncapsulation(in, data));
                data = null;
            }
            profiles.add(new Object[] {tag, data});
        }
    }

    private EncoderInputStream openEncapsulation(InputStream in, byte[] data) {
        // Reuses the incoming stream to open the encapsulation when that stream is an
        // EncoderInputStream; any other stream type gets a new encapsulation stream from this
        // IOR's ORB.
        return (in instanceof EncoderInputStream) ? ((EncoderInputStream) in).openEncapsulation(data)
                                                  : EncoderInputStream.encapsulation(orb, data);
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_long(profiles.size());
        for (Object[] p : profiles) {
            byte[] data = (byte[]) p[1];
            if (data == null) {
                EncoderOutputStream enc = EncoderOutputStream.encapsulation(orb);
                profile.write(enc);
                data = enc.toByteArray();
            }
            out.write_ulong((Integer) p[0]);
            out.write_long(data.length);
            out.write_octet_array(data, 0, data.length);
        }
    }

    /** The IOR as a standalone encapsulation, as stringified references carry it. */
    public byte[] toEncapsulation() {
        EncoderOutputStream enc = EncoderOutputStream.encapsulation(orb);
        write(enc);
        return enc.toByteArray();
    }

    public Profile getProfile() {
        return profile;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The codebase of the TAG_JAVA_CODEBASE component, or null. */
    public String getCodebase() {
        byte[] data = (profile == null) ? null : profile.getComponent(Profile.TAG_JAVA_CODEBASE);
        // The component data is itself an encapsulation that holds one string.
        return (data == null) ? null : EncoderInputStream.encapsulation(orb, data).read_string();
    }

    /** A nil reference has no type id and no profiles. */
    public boolean isNil() {
        // An IOR built with the three-argument constructor always holds one profile, so it is
        // never nil.
        return typeId.length() == 0 && profiles.isEmpty();
    }

    public boolean equals(Object o) {
        return o instanceof IOR && Arrays.equals(toEncapsulation(), ((IOR) o).toEncapsulation());
    }

    public int hashCode() {
        return Arrays.hashCode(toEncapsulation());
    }

    public String toString() {
        return "IOR[" + typeId + ", " + profile + "]";
    }
}
