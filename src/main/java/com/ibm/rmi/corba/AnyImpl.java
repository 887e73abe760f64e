/*
 * Holds an Any's TypeCode and its value in Java form. It is filled either from a CDR stream by
 * read_value, which walks the TypeCode recursively, or by the typed insert methods. Each extract
 * method returns the value only when the held kind matches its own exactly, and otherwise throws
 * BAD_OPERATION. equal compares the TypeCodes and then the values structurally, reading the value
 * of an Any of another class from that Any's own stream. Writing or streaming an AnyImpl always
 * throws NO_IMPLEMENT, so values only come in.
 */
package com.ibm.rmi.corba;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An Any: a TypeCode and its value. Primitives are kept boxed, enums as their ordinal (Integer),
 * constructed values as Object[] of their members in order (a union as discriminator and member).
 */
public class AnyImpl extends Any
{
    /**
     * A new Any holds the null kind and a null value.
     */
    private TypeCode type = new TypeCodeImpl(TCKind._tk_null);
    private Object value;

    public TypeCode type() {
        return type;
    }

    public void type(TypeCode tc) {
        type = tc;
        // Clears the value so that the old one is never read as the new type.
        value = null;
    }

    public void read_value(InputStream in, TypeCode tc) {
        // The value is read before the type is set, so if reading throws, the Any keeps its
        // previous type and value.
        value = readValue(in, tc);
        type = tc;
    }

    /** Reads a value of the given type. */
    static Object readValue(InputStream in, TypeCode tc) {
        try {
            int kind = tc.kind().value();
            switch (kind) {
            case TCKind._tk_null:
            case TCKind._tk_void:
                return null;
            case TCKind._tk_short:
            // Unsigned kinds use the reader of their signed width; for example, a ushort of 65535
            // is held as the Short -1, and a ulong above 2^31-1 is held as a negative Integer.
            case TCKind._tk_ushort:
                return in.read_short();
            case TCKind._tk_long:
            case TCKind._tk_ulong:
            case TCKind._tk_enum:
                return in.read_long();
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
                return in.read_longlong();
            case TCKind._tk_float:
                return in.read_float();
            case TCKind._tk_double:
                return in.read_double();
            case TCKind._tk_boolean:
                return in.read_boolean();
            case TCKind._tk_char:
                return in.read_char();
            case TCKind._tk_wchar:
                return in.read_wchar();
            case TCKind._tk_octet:
                return in.read_octet();
            case TCKind._tk_any:
                return in.read_any();
            case TCKind._tk_TypeCode:
                return in.read_TypeCode();
            case TCKind._tk_Principal:
                return in.read_Principal();
            case TCKind._tk_objref:
                return in.read_Object();
            case TCKind._tk_string:
                return in.read_string();
            case TCKind._tk_wstring:
                return in.read_wstring();
            case TCKind._tk_fixed:
                // The scale comes from the TypeCode; the number of digits comes from the stream,
                // which ends at the sign half-octet.
                return readFixed(in, tc.fixed_scale());
            case TCKind._tk_alias:
                // An alias is read as its content type, so the value holds no trace of the alias,
                // while read_value still stores the alias as the Any's type.
                return readValue(in, tc.content_type());
            case TCKind._tk_value:
            case TCKind._tk_value_box:
                // Values and abstract interfaces need a CORBA 2.3 input stream; with any other
                // stream, the cast throws ClassCastException.
                return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            case TCKind._tk_abstract_interface:
                return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
            case TCKind._tk_except:
                // The repository id is read and discarded, so the held value does not include it.
                in.read_string();
                // the repository id is followed by the members, as in a struct
            case TCKind._tk_struct:
                // Members are read recursively in TypeCode order; for example, a struct of a long
                // and a string yields {Integer, String}.
                Object[] members = new Object[tc.member_count()];
                for (int i = 0; i < members.length; i++) {
                    members[i] = readValue(in, tc.member_type(i));
                }
                return members;
            case TCKind._tk_union:
                Object discriminator = readValue(in, tc.discriminator_type());
                // Starts at the default member's index, which is -1 when the union has no default.
                int index = tc.default_index();
                for (int i = 0; i < tc.member_count(); i++) {
                    // The default member is skipped because its label names no discriminator
                    // value; labels are compared as values, and the first match wins.
                    if (i != tc.default_index() && valueEquals(valueOf(tc.member_label(i)), discriminator)) {
                        index = i;
                        break;
                    }
                }
                // With no matching label and no default, only the discriminator is held; for
                // example, discriminator 7 with labels 1 and 2 and no default yields {7}.
                return index < 0 ? new Object[] {discriminator}
                                 : new Object[] {discriminator, readValue(in, tc.member_type(index))};
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                // An array's length is fixed by its TypeCode; a sequence's count is read from the
                // stream and checked against the sequence bound, where a bound of 0 means
                // unbounded.
                int count = (kind == TCKind._tk_array) ? tc.length() : in.read_long();
                // For example, a sequence bounded at 10 with a count of 11 read throws MARSHAL,
                // and so does any negative count.
                if (count < 0 || (kind == TCKind._tk_sequence && tc.length() > 0 && count > tc.length())) {
                    throw new MARSHAL("Invalid sequence length " + count, 1229126704, CompletionStatus.COMPLETED_NO);
                }
                List<Object> elements = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    elements.add(readValue(in, tc.content_type()));
                }
                // Elements come back as an Object[], like struct members, so valueEquals compares
                // them element by element.
                return elements.toArray();
            default:
                throw new MARSHAL("No value of TypeCode kind " + kind + " can be read", 1229126705,
                                  CompletionStatus.COMPLETED_NO);
            }
        } catch (BadKind | Bounds e) {
            // Thrown by the TypeCode accessors when the TypeCode lacks the asked-for parameter,
            // and turned into MARSHAL with completion status NO.
            throw new MARSHAL("TypeCode without its parameters: " + e, 1229126706, CompletionStatus.COMPLETED_NO);
        }
    }

    /** A fixed: packed decimal digits, two an octet, the last half-octet the sign (0xD negative). */
    private static BigDecimal readFixed(InputStream in, short scale) {
        StringBuilder digits = new StringBuilder("0");
        int b;
        // The high half-octet is always a digit; the low half-octet is a digit until it exceeds 9,
        // and then it is the sign that ends the loop. For example, the octets 0x12 0x3D give the
        // digits 0123 and the sign D, and any sign other than D stays positive.
        do {
            b = in.read_octet() & 0xff;
            // A high half-octet above 9 is rejected; the low half-octet needs no such check, since
            // any value above 9 is the sign.
            if ((b >> 4) > 9) {
                throw new MARSHAL("Invalid fixed digit " + (b >> 4), 1229126707, CompletionStatus.COMPLETED_NO);
            }
            digits.append(b >> 4);
            if ((b & 0xf) < 10) {
                digits.append(b & 0xf);
            }
        } while ((b & 0xf) < 10);
        BigInteger unscaled = new BigInteger(digits.toString());
        // For example, the digits 0123 with sign D and scale 2 give -1.23.
        return new BigDecimal((b & 0xf) == 0xd ? unscaled.negate() : unscaled, scale);
    }

    /** The value that an Any holds, read through its input stream when it is not an AnyImpl. */
    static Object valueOf(Any any) {
        // For an Any of another class, the value is decoded from that Any's own input stream using
        // its TypeCode.
        return (any instanceof AnyImpl) ? ((AnyImpl) any).value : readValue(any.create_input_stream(), any.type());
    }

    /** Values compare member by member; Anys, TypeCodes and references by their own equality. */
    static boolean valueEquals(Object a, Object b) {
        // Arrays are equal when they have the same length and every member is equal by these
        // rules; for example, {1, "a"} equals a distinct array {1, "a"}.
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] x = (Object[]) a;
            Object[] y = (Object[]) b;
            for (int i = 0; x.length == y.length && i < x.length; i++) {
                if (!valueEquals(x[i], y[i])) {
                    return false;
                }
            }
            return x.length == y.length;
        } else if (a instanceof Any && b instanceof Any) {
            return ((Any) a).equal((Any) b);
        } else if (a instanceof TypeCode && b instanceof TypeCode) {
            return ((TypeCode) a).equal((TypeCode) b);
        } else if (a instanceof org.omg.CORBA.Object && b instanceof org.omg.CORBA.Object) {
            // References compare with _is_equivalent, so two distinct stub objects can still be
            // equal.
            return ((org.omg.CORBA.Object) a)._is_equivalent((org.omg.CORBA.Object) b);
        }
        // Boxed primitives and strings use equals, so a Short never equals an Integer of the same
        // number; a null equals only a null.
        return Objects.equals(a, b);
    }

    public boolean equal(Any any) {
        // The TypeCodes are compared first, so the other Any's value is decoded only when the
        // types match.
        return type.equal(any.type()) && valueEquals(value, valueOf(any));
    }

    /**
     * Checks the exact kind of the held TypeCode against each listed kind; extract_Value is the
     * only caller that accepts two kinds.
     */
    private Object get(int... kinds) {
        int kind = type.kind().value();
        for (int k : kinds) {
            if (k == kind) {
                return value;
            }
        }
        throw new BAD_OPERATION("The Any holds a value of TypeCode kind " + kind, 1229126708,
                                CompletionStatus.COMPLETED_NO);
    }

    private void set(int kind, Object v) {
        // Each insert builds a new simple TypeCode of its kind, replacing any richer TypeCode held
        // before.
        type = new TypeCodeImpl(kind);
        value = v;
    }

    public short extract_short() {
        return (Short) get(TCKind._tk_short);
    }

    public void insert_short(short v) {
        set(TCKind._tk_short, v);
    }

    public int extract_long() {
        return (Integer) get(TCKind._tk_long);
    }

    public void insert_long(int v) {
        set(TCKind._tk_long, v);
    }

    public long extract_longlong() {
        return (Long) get(TCKind._tk_longlong);
    }

    public void insert_longlong(long v) {
        set(TCKind._tk_longlong, v);
    }

    public short extract_ushort() {
        return (Short) get(TCKind._tk_ushort);
    }

    public void insert_ushort(short v) {
        set(TCKind._tk_ushort, v);
    }

    public int extract_ulong() {
        return (Integer) get(TCKind._tk_ulong);
    }

    public void insert_ulong(int v) {
        set(TCKind._tk_ulong, v);
    }

    public long extract_ulonglong() {
        return (Long) get(TCKind._tk_ulonglong);
    }

    public void insert_ulonglong(long v) {
        set(TCKind._tk_ulonglong, v);
    }

    public float extract_float() {
        return (Float) get(TCKind._tk_float);
    }

    public void insert_float(float v) {
        set(TCKind._tk_float, v);
    }

    public double extract_double() {
        return (Double) get(TCKind._tk_double);
    }

    public void insert_double(double v) {
        set(TCKind._tk_double, v);
    }

    public boolean extract_boolean() {
        return (Boolean) get(TCKind._tk_boolean);
    }

    public void insert_boolean(boolean v) {
        set(TCKind._tk_boolean, v);
    }

    public char extract_char() {
        return (Character) get(TCKind._tk_char);
    }

    public void insert_char(char v) {
        set(TCKind._tk_char, v);
    }

    public char extract_wchar() {
        return (Character) get(TCKind._tk_wchar);
    }

    public void insert_wchar(char v) {
        set(TCKind._tk_wchar, v);
    }

    public byte extract_octet() {
        return (Byte) get(TCKind._tk_octet);
    }

    public void insert_octet(byte v) {
        set(TCKind._tk_octet, v);
    }

    public Any extract_any() {
        return (Any) get(TCKind._tk_any);
    }

    public void insert_any(Any v) {
        set(TCKind._tk_any, v);
    }

    public org.omg.CORBA.Object extract_Object() {
        return (org.omg.CORBA.Object) get(TCKind._tk_objref);
    }

    public void insert_Object(org.omg.CORBA.Object v) {
        set(TCKind._tk_objref, v);
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode tc) {
        // Keeps the caller's TypeCode as given, together with whatever repository id it carries;
        // the kind is not checked against the value.
        type = tc;
        value = v;
    }

    public Serializable extract_Value() {
        // Accepts both value and value-box kinds, matching what readValue returns for either one.
        return (Serializable) get(TCKind._tk_value, TCKind._tk_value_box);
    }

    public void insert_Value(Serializable v) {
        set(TCKind._tk_value, v);
    }

    public void insert_Value(Serializable v, TypeCode tc) {
        type = tc;
        value = v;
    }

    public String extract_string() {
        return (String) get(TCKind._tk_string);
    }

    public void insert_string(String v) {
        set(TCKind._tk_string, v);
    }

    public String extract_wstring() {
        return (String) get(TCKind._tk_wstring);
    }

    public void insert_wstring(String v) {
        set(TCKind._tk_wstring, v);
    }

    public TypeCode extract_TypeCode() {
        return (TypeCode) get(TCKind._tk_TypeCode);
    }

    public void insert_TypeCode(TypeCode v) {
        set(TCKind._tk_TypeCode, v);
    }

    public void write_value(OutputStream out) {
        throw new NO_IMPLEMENT("Anys are only read");
    }

    public OutputStream create_output_stream() {
        throw new NO_IMPLEMENT("Anys are only read");
    }

    /**
     * Because this throws, valueOf never streams an AnyImpl; it reads the value field directly
     * instead.
     */
    public InputStream create_input_stream() {
        throw new NO_IMPLEMENT("Anys are only read");
    }
}
