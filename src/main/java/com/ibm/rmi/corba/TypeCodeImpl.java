package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

/**
 * A TypeCode as read from a stream.
 */
public class TypeCodeImpl extends TypeCode
{
    private final int kind;

    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    public static TypeCodeImpl readTypeCode(org.omg.CORBA.portable.InputStream in, Object unused) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public static TypeCodeImpl readTypeCode(org.omg.CORBA.portable.InputStream in, int kind, Object unused) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public TCKind kind() {
        return TCKind.from_int(kind);
    }

    public boolean equal(TypeCode tc) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public boolean equivalent(TypeCode tc) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public TypeCode get_compact_typecode() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public String id() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public String name() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public int member_count() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public String member_name(int index) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public TypeCode member_type(int index) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public org.omg.CORBA.Any member_label(int index) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public TypeCode discriminator_type() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public int default_index() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public int length() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public TypeCode content_type() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public short fixed_digits() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public short fixed_scale() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public short member_visibility(int index) {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public short type_modifier() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }

    public TypeCode concrete_base_type() {
        throw new NO_IMPLEMENT("[5/7] TypeCodes");
    }
}
