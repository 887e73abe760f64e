/*
 * Checks the CDR reader, EncoderInputStream, against data written by the glassfish ORB and by
 * hand. It covers every primitive, string, array and reference type read back in GIOP 1.0 to 1.2,
 * little-endian input, stringified references, and malformed input that must raise MARSHAL. Most
 * tests write with Orbs.writer, wrap the bytes with Orbs.reader, then read in exactly the order
 * written. A misaligned or overlong read in one step therefore shows up as a wrong value in the
 * next.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.corba.ClientSubcontract;
import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ObjectImpl;

class CdrStreamTest {
    private static final ORB orb = Orbs.ours();

    @Test
    void primitivesStringsArraysAndReferencesReadBackInEveryVersion() {
        // Glassfish builds the reference from a corbaloc URL. The final comparison then checks
        // that our ORB restringifies it to the same IOR text that glassfish produces.
        org.omg.CORBA.Object ref = Orbs.glassfish().string_to_object("corbaloc::1.2@somehost:1234/Key");
        for (int minor = 0; minor <= 2; minor++) {
            EncapsOutputStream out = Orbs.writer(minor);
            out.write_boolean(true);
            out.write_char('x');
            out.write_short((short) -2);
            out.write_long(70000);
            out.write_longlong(-5L << 40);
            out.write_float(1.5f);
            out.write_double(-2.25);
            out.write_string("hello");
            out.write_long_array(new int[] {1, -1}, 0, 2);
            out.write_octet_array(new byte[] {9, 8}, 0, 2);
            out.write_Object(ref);
            // Wide characters are written only for minor versions above 0, because the last test
            // shows that read_wchar in a GIOP 1.0 stream throws MARSHAL.
            if (minor > 0) {
                out.write_wchar('\u3042');
                out.write_wstring("wide\u3042");
            }
            EncoderInputStream in = Orbs.reader(orb, out, minor);
            assertTrue(in.read_boolean());
            assertEquals('x', in.read_char());
            assertEquals(-2, in.read_short());
            assertEquals(70000, in.read_long());
            assertEquals(-5L << 40, in.read_longlong());
            assertEquals(1.5f, in.read_float());
            assertEquals(-2.25, in.read_double());
            assertEquals("hello", in.read_string());
            int[] longs = new int[2];
            in.read_long_array(longs, 0, 2);
            assertArrayEquals(new int[] {1, -1}, longs);
            byte[] octets = new byte[2];
            in.read_octet_array(octets, 0, 2);
            assertArrayEquals(new byte[] {9, 8}, octets);
            assertEquals(Orbs.glassfish().object_to_string(ref), orb.object_to_string(in.read_Object()));
            if (minor > 0) {
                assertEquals('\u3042', in.read_wchar());
                assertEquals("wide\u3042", in.read_wstring());
            }
        }
    }

    @Test
    void littleEndianDataReadsInItsOwnOrder() {
        // Traced in little-endian CDR: the short takes octets 0 and 1, and octets 2 and 3 pad the
        // long to a four-octet boundary. The long's low octet comes first. The string length 3
        // counts 'a', 'b' and the trailing NUL.
        byte[] le = {1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12, 3, 0, 0, 0, 'a', 'b', 0};
        // The fifth argument true selects little-endian order. The last two arguments are the GIOP
        // major and minor version.
        EncoderInputStream in = new EncoderInputStream(orb, le, 0, le.length, true, (byte) 1, (byte) 2);
        assertEquals(1, in.read_short());
        assertEquals(0x12345678, in.read_long());
        assertEquals("ab", in.read_string());
    }

    @Test
    void stringifiedReferenceRoundTrips() {
        org.omg.CORBA.ORB gf = Orbs.glassfish();
        String ior = gf.object_to_string(gf.string_to_object("corbaloc::1.2@somehost:1234/NameService"));
        org.omg.CORBA.Object obj = orb.string_to_object(ior);
        com.ibm.rmi.IOR parsed = ((ClientSubcontract) ((ObjectImpl) obj)._get_delegate()).getIOR();
        assertEquals("somehost", parsed.getProfile().getHost());
        assertEquals(1234, parsed.getProfile().getPort());
        assertEquals("NameService", parsed.getProfile().getObjectKey().toString());
        assertEquals(ior, orb.object_to_string(obj));
        assertTrue(obj._is_equivalent(orb.string_to_object(orb.object_to_string(obj))));
        // A hex IOR with invalid digits and a corbaname URL are both refused with BAD_PARAM
        // instead of being parsed.
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object("IOR:zz"));
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object("corbaname:x"));
    }

    @Test
    void truncatedDataNegativeLengthsAndGiop10WideCharsGiveMarshal() {
        // The length prefix promises 9 octets but only two follow, so the read must end in MARSHAL
        // instead of running past the array.
        byte[] truncated = {0, 0, 0, 9, 'a', 'b'};
        assertThrows(MARSHAL.class,
                     () -> new EncoderInputStream(orb, truncated, 0, truncated.length, false, (byte) 1, (byte) 2).read_string());
        // Read big-endian, these four octets give the string length -2, which must be refused with
        // MARSHAL.
        byte[] negative = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
        assertThrows(MARSHAL.class,
                     () -> new EncoderInputStream(orb, negative, 0, negative.length, false, (byte) 1, (byte) 2).read_string());
        // The last argument makes this a GIOP 1.0 stream, where reading a wchar throws MARSHAL.
        byte[] wchar = {0, 0x61};
        assertThrows(MARSHAL.class,
                     () -> new EncoderInputStream(orb, wchar, 0, wchar.length, false, (byte) 1, (byte) 0).read_wchar());
    }
}
