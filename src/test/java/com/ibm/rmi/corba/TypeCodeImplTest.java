/*
 * Checks that this ORB's streams read TypeCodes and Anys written by the reference ORB GF. The
 * cases cover simple, nested and struct Anys, recursive TypeCodes joined by indirection, and the
 * refusal of bad kinds, bad offsets and bad member indexes. written() has GF marshal the data
 * after a leading long, then reads it back with an EncoderInputStream over the same bytes. Both
 * ORBs are created once and shared by all tests.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.sun.corba.ee.impl.encoding.CDROutputObject;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.OutputStream;

class TypeCodeImplTest {

    private static final ORB GF = init("com.sun.corba.ee.impl.orb.ORBImpl");
    private static final com.ibm.rmi.iiop.ORB ORB = (com.ibm.rmi.iiop.ORB) init("com.ibm.rmi.iiop.ORB");
    private static final TypeCode LONG = GF.get_primitive_tc(TCKind.tk_long);

    private static ORB init(String orbClass) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", orbClass);
        // The ORBClass property chooses which implementation ORB.init returns.
        return ORB.init(new String[0], p);
    }

    private static EncoderInputStream in(byte[] bytes) {
        return new EncoderInputStream(ORB, bytes, 0, bytes.length, false, (byte) 1, (byte) 2);
    }

    private static EncoderInputStream written(Object anyOrTypeCode) {
        OutputStream out = GF.create_output_stream();
        // The leading long is consumed before returning, so the Any or TypeCode starts at offset 4
        // of the buffer rather than at 0.
        out.write_long(1);
        if (anyOrTypeCode instanceof Any) {
            out.write_any((Any) anyOrTypeCode);
        } else {
            out.write_TypeCode((TypeCode) anyOrTypeCode);
        }
        EncoderInputStream in = in(((CDROutputObject) out).toByteArray());
        in.read_long();
        return in;
    }

    @Test
    void readsAnysAndTypeCodesOfTheReferenceWriter() throws Exception {
        Any a = GF.create_any();
        a.insert_long(42);
        Any read = written(a).read_any();
        assertEquals(42, read.extract_long());
        a.insert_long(43);
        // An Any holding 43 must not equal the one read with 42, so equal compares values and not
        // just types.
        assertFalse(read.equal(a));
        a.insert_string("hello");
        assertEquals("hello", written(a).read_any().extract_string());
        Any outer = GF.create_any();
        outer.insert_any(a);
        assertEquals("hello", written(outer).read_any().extract_any().extract_string());

        TypeCode struct = GF.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("n", LONG, null),
            new StructMember("names", GF.create_sequence_tc(0, GF.create_string_tc(0)), null)});
        OutputStream value = GF.create_output_stream();
        value.write_long(7);
        // The struct's value is n = 7, a sequence length of 2, then "a" and "b"; read_value loads
        // it into a under the struct TypeCode.
        value.write_ulong(2);
        value.write_string("a");
        value.write_string("b");
        a.read_value(value.create_input_stream(), struct);
        read = written(a).read_any();
        TypeCode tc = read.type();
        assertEquals(TCKind._tk_struct, tc.kind().value());
        assertEquals("IDL:S:1.0", tc.id());
        assertEquals("S", tc.name());
        assertEquals("names", tc.member_name(1));
        assertEquals(TCKind._tk_string, tc.member_type(1).content_type().kind().value());
        // The re-read TypeCode and value must match the originals in full, member names included.
        assertTrue(tc.equal(struct));
        assertTrue(read.equal(a));
    }

    @Test
    void indirectionRefersToTheEnclosingTypeCode() throws Exception {
        TypeCode node = GF.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
            new StructMember("v", LONG, null),
            new StructMember("kids", GF.create_sequence_tc(0, GF.create_recursive_tc("IDL:Node:1.0")), null)});
        TypeCode tc = written(node).read_TypeCode();
        // The recursive member resolves to the enclosing struct object itself, not to a copy.
        assertSame(tc, tc.member_type(1).content_type());
        assertTrue(tc.equal(node));
        // The compact form drops member names, leaving "", yet it stays equivalent to the
        // original.
        assertTrue(tc.get_compact_typecode().equivalent(node));
        assertEquals("", tc.get_compact_typecode().member_name(0));

        // the offset counts from the offset long itself: -4 points at the indirection's own kind
        byte[] self = {0, 0, 0, 19, 0, 0, 0, 16, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -4, 0, 0, 0, 0};
        // An indirection that lands on itself names no TypeCode, so reading fails with MARSHAL.
        assertThrows(MARSHAL.class, () -> in(self).read_TypeCode());
        self[19] = -16;
        // With -16 the indirection reaches the enclosing sequence TypeCode, so that sequence is
        // its own content type.
        TypeCode seq = in(self).read_TypeCode();
        assertSame(seq, seq.content_type());
    }

    @Test
    void badKindsAndBoundsAreRefused() throws Exception {
        assertThrows(MARSHAL.class, () -> in(new byte[] {0, 0, 0, 99}).read_TypeCode());
        assertThrows(MARSHAL.class, () -> in(new byte[] {-1, -1, -1, -1, 0, 0, 0, 0}).read_TypeCode());
        // A simple-kind TypeCode has no members and no id, so both accessors throw BadKind.
        TypeCode tc = TypeCodeImpl.readTypeCode(in(new byte[] {0, 0, 0, 3}), null);
        assertThrows(BadKind.class, () -> tc.member_name(0));
        assertThrows(BadKind.class, () -> tc.id());
        TypeCode struct = written(GF.create_exception_tc("IDL:X:1.0", "X",
            new StructMember[] {new StructMember("v", LONG, null)})).read_TypeCode();
        // The exception has one member, so index 1 is out of range and throws Bounds.
        assertThrows(Bounds.class, () -> struct.member_type(1));
        Any a = ORB.create_any();
        a.insert_long(1);
        // An Any holding a long refuses extraction as a string.
        assertThrows(BAD_OPERATION.class, a::extract_string);
    }
}
