/*
 * Reads hand-built IDR data through EncoderInputStream.idr. It covers null and shared values, IDR
 * and CDR strings switched by setMode, signed varints, values read through the value handler,
 * self-referencing values, and the MARSHAL minor codes for malformed input. The idr helper turns a
 * list of Java objects into octets, so each test reads as the tag, length and payload sequence the
 * reader must consume. Most tests end by checking the objects returned or the offset reached.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rmi.util.RepositoryId;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.MARSHAL;

/** IDR data made by hand, read back through an EncoderInputStream built for IDR. */
class IDRReaderTest {

    enum Color { RED, GREEN }

    static class Point implements Serializable {
        int x;
    }

    static class Link implements Serializable {
        String name;
        Link next;
    }

    private static final ORB ORB_ = orb();

    private static ORB orb() {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    /**
     * IDR octets: an Integer or Character is one octet, a Long eight octets (big-endian), a
     * String an IDR string (varint length counting the NUL, the chars, the NUL).
     */
    private static EncoderInputStream idr(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String) {
                byte[] s = ((String) item).getBytes(StandardCharsets.ISO_8859_1);
                // The length counts the trailing NUL, so "abc" gives 4.
                int n = s.length + 1;
                // Emits seven-bit groups low first, with 0x80 as the continuation bit, until the
                // rest fits in six bits. Keeping the last group at or below 63 leaves its sign bit
                // clear, because the reader treats varints as signed. For a 100-char string n is
                // 101, giving the octet 0xe5 and then 0.
                for (; n > 63; n >>= 7) {
                    out.write(n & 0x7f | 0x80);
                }
                out.write(n);
                out.writeBytes(s);
                out.write(0);
            } else if (item instanceof Long) {
                // Big-endian: shift 56 emits the top octet first.
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) ((Long) item >> shift));
                }
            } else {
                // ByteArrayOutputStream.write keeps only the low eight bits, so -1 becomes 0xff
                // and 0x80 stays 0x80. A Character is written as its char code.
                out.write(item instanceof Character ? (char) item : (int) item);
            }
        }
        byte[] data = out.toByteArray();
        return EncoderInputStream.idr(ORB_, data, 0, data.length, false, (byte) 1, (byte) 2);
    }

    @Test
    void readsIdrValuesStringsAndIndirections() {
        long millis = 1700000000000L;
        EncoderInputStream in = idr(113, "abc", 0, 0, 0, 4, 'a', 'b', 'c', 0,
            73, 1, 112, "key", 67, 0, 0, 0, 7,                      // HashMap: index 0, "key" 1, 7 2
            71, 2, 74, millis, -1, 4,                               // ArrayList 3, Date 4, Date again
            95, 3, 1, 0x7f, 0x80, 0x01,                             // int[] with varint elements
            81, 2, 0x30, 0x39, 0, 0, 0, 3,                          // BigDecimal 12345 scale 3
            82, Color.class.getName(), "GREEN",
            -1, 0);                                                 // the HashMap again
        // The leading tag reads back as null, before any string.
        assertNull(in.read_value());
        assertEquals("abc", in.read_string());
        // Mode 1 makes read_string expect the CDR form that follows: a four-octet length of 4,
        // then "abc" and its NUL. Mode 0 returns to IDR for the values after it.
        in.setMode((byte) 1);
        assertEquals("abc", in.read_string());
        in.setMode((byte) 0);
        Map map = (Map) in.read_value();
        assertEquals(new HashMap<>(Map.of("key", 7)), map);
        List dates = (List) in.read_value();
        assertEquals(new ArrayList<>(List.of(new Date(millis), new Date(millis))), dates);
        // Both list entries must be one Date object, the second resolved through the
        // back-reference instead of being decoded anew.
        assertSame(dates.get(0), dates.get(1));
        assertArrayEquals(new int[] {1, -1, 128}, (int[]) in.read_value());
        assertEquals(new BigDecimal("12.345"), in.read_value());
        assertSame(Color.GREEN, in.read_value());
        // The final back-reference yields the very HashMap instance read earlier.
        assertSame(map, in.read_value());
        // Every octet was consumed: the offset ends at the stream size.
        assertEquals(in.size, in.get_offset());
    }

    @Test
    void varintsAreSignedSevenBitGroupsLowFirst() {
        EncoderInputStream in = idr(0x7f, 0x3f, 0x40, 0xc0, 0x00, 0x80, 0x01, 0x80, 0x80, 0x80, 0x80, 0x78,
            0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x7f);
        // Traced: 0x7f alone has bit 6 set, so it is -1. 0x3f is 63 and 0x40 is -64, each a single
        // octet, which leaves the offset at 3.
        assertEquals(-1, in.read_longInVarint());
        assertEquals(1, in.get_offset());
        assertEquals(63, in.read_longInVarint());
        assertEquals(-64, in.read_longInVarint());
        assertEquals(3, in.get_offset());
        // 0xc0 0x00 is the group 0x40 continued by a zero group, giving 64, with the sign taken
        // from the last group. 0x80 0x01 is 1 << 7 = 128.
        assertEquals(64, in.read_longInVarint());
        assertEquals(128, in.read_longInVarint());
        // Four zero groups, then 0x78, which is -8 as a signed seven-bit group, give -8 << 28 =
        // Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, in.read_longInVarint());
        long[] longs = new long[1];
        // Nine zero groups, then 0x7f (-1 shifted left by 63), give Long.MIN_VALUE, so longlong
        // array elements use the same varint form.
        in.read_longlong_array(longs, 0, 1);
        assertEquals(Long.MIN_VALUE, longs[0]);
    }

    @Test
    void badIdrDataGivesMarshal() {
        // Each case checks its own minor code, so a MARSHAL raised on a different path would fail.
        // Here tag 95 with count 0x7f, which is -1 as a varint, is a negative array length. In the
        // last case, the length 0x81 0xe8 0x07 works out as 1 + 104·128 + 7·16384 = 128001.
        assertEquals(1229126750, assertThrows(MARSHAL.class, () -> idr(95, 0x7f).read_value()).minor);
        // An enum tag whose class name cannot be loaded.
        assertEquals(1229125875, assertThrows(MARSHAL.class, () -> idr(82, "no.Such", "X").read_value()).minor);
        // any other tag: a value with a type-information octet; 4 is undefined
        assertEquals(1229125789, assertThrows(MARSHAL.class, () -> idr(2, 4).read_value()).minor);
        // type information 2: one repository id, whose length is over 128000
        assertEquals(1229125879, assertThrows(MARSHAL.class, () -> idr(2, 2, 0x81, 0xe8, 0x07).read_value()).minor);
    }

    @Test
    void readsValuesThroughTheValueHandler() {
        long seed = 42 ^ 0x5DEECE66DL;   // the state of new Random(42)
        EncoderInputStream in = idr(113, 2, 2, RepositoryId.createForAnyType(Point.class), 0, 0, 0, 5,
            48, 0, 0, 0, 0, 6,                                      // the same class again
            108, 1, 1, 0, 0L, seed);                                // Random: custom format 1, fields by name
        assertNull(in.read_value());
        assertEquals(5, ((Point) in.read_value()).x);
        assertEquals(6, ((Point) in.read_value()).x);
        // Random's state arrives by field name in custom format 1. Comparing the next output of
        // both generators checks that the seed landed in the new instance.
        assertEquals(new Random(42).nextLong(), ((Random) in.read_value()).nextLong());
        assertNull(in.reader.valueHandler, "the pooled handler goes back after the outermost value");
    }

    @Test
    void valuesThatReferToAValueStillBeingReadReadBack() {
        String link = RepositoryId.createForAnyType(Link.class);
        Link self = (Link) idr(2, 2, link, 112, "a", -1, 0).read_value();         // slot 0 is PENDING_READ
        assertSame(self, self.next);
        Link unnamed = (Link) idr(2, 2, link, 113, -1, 0).read_value();           // no slot 0 yet
        assertSame(unnamed, unnamed.next);
        // The inner Link "b" ends with a back-reference to the outer "a", which is still being
        // read when that reference is met. The reader must therefore hand out the outer instance
        // before it is complete.
        Link a = (Link) idr(2, 2, link, 112, "a", 48, 0, 112, "b", -1, 0).read_value();
        assertEquals("b", a.next.name);
        assertSame(a, a.next.next);
    }
}
