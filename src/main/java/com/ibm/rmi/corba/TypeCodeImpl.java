/*
 * Builds TypeCodes from a CDR stream and answers the TypeCode operations from the fields that were
 * read. readTypeCode reads the kind and then branches: simple kinds carry nothing, strings carry a
 * bound, fixed carries digits and scale, and complex kinds carry an encapsulation that
 * readParameters and readMembers read by recursing into read. One offset table per top-level read
 * resolves indirections (kind -1) to a TypeCode read earlier, so the graph can contain cycles.
 * That is why same tracks the pairs it has seen and compact uses an identity map. Each accessor
 * first checks the kind with need and throws BadKind for kinds it does not apply to.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.EncoderInputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * A TypeCode as read from a CDR stream (CORBA 2.3 encoding, with indirections), answering its
 * operations from what was read.
 */
public class TypeCodeImpl extends TypeCode implements Cloneable
{
    private static final String CLASS = TypeCodeImpl.class.getName();

    /** tk_local_interface, which the TCKind class of the OMG API lacks. */
    private static final TCKind TK_LOCAL_INTERFACE = new TCKind(33) { };

    /**
     * The kinds that carry an id and a name; id, name and same use this list.
     */
    private static final int[] ID_KINDS = {TCKind._tk_objref, TCKind._tk_struct, TCKind._tk_union,
        TCKind._tk_enum, TCKind._tk_alias, TCKind._tk_except, TCKind._tk_value, TCKind._tk_value_box,
        TCKind._tk_native, TCKind._tk_abstract_interface, TK_LOCAL_INTERFACE.value()};
    private static final int[] MEMBER_KINDS = {TCKind._tk_struct, TCKind._tk_union, TCKind._tk_enum,
        TCKind._tk_except, TCKind._tk_value};

    private final int kind;
    /**
     * The defaults are empty rather than null, so accessors on a kind whose parameters were never
     * read return empty values.
     */
    private String id = "";
    private String name = "";
    private String[] names = {};
    private TypeCode[] types = {};
    private Any[] labels = {};
    private short[] visibilities = {};
    /** The content type (sequence, array, alias, value box), discriminator (union) or concrete base (value, null for none). */
    private TypeCode content;
    private int length;
    /**
     * -1 means the union has no default member.
     */
    private int defaultIndex = -1;
    private short digits;
    private short scale;
    private short modifier;

    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /** Reads a TypeCode: its kind, then its parameters. */
    public static TypeCodeImpl readTypeCode(org.omg.CORBA.portable.InputStream in, Object unused) {
        return readTypeCode(in, in.read_long(), unused);
    }

    /** Reads the parameters of a TypeCode whose kind (a long) was just read. */
    public static TypeCodeImpl readTypeCode(org.omg.CORBA.portable.InputStream in, int kind, Object unused) {
        // The stream must be an EncoderInputStream. Each top-level call gets a new table, so an
        // indirection can reach only TypeCodes read within this same call.
        return read((EncoderInputStream) in, kind, new HashMap<>());
    }

    private static TypeCodeImpl read(EncoderInputStream in, Map<Integer, TypeCodeImpl> table) {
        return read(in, in.read_long(), table);
    }

    /**
     * Reads the TypeCode whose kind was read just before; table maps the absolute offsets of the
     * kinds of this top-level TypeCode to what was read there, for indirections.
     */
    private static TypeCodeImpl read(EncoderInputStream in, int kind, Map<Integer, TypeCodeImpl> table) {
        // The kind long has already been read, so its four octets are subtracted; indirections
        // point at the kind.
        int start = in.get_offset() - 4;
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "kind " + kind + " at offset " + start, CLASS, "read");
        }
        if (kind == -1) {
            // The indirection is relative to the offset field itself. For example, a field at
            // offset 40 holding -24 targets offset 16, which must be the start of a kind read
            // earlier in this table.
            int target = in.get_offset();
            target += in.read_long();
            TypeCodeImpl tc = table.get(target);
            if (tc == null) {
                throw new MARSHAL("No TypeCode at indirection offset " + target, 1229126701,
                                  CompletionStatus.COMPLETED_NO);
            }
            return tc;
        }
        TypeCodeImpl tc = new TypeCodeImpl(kind);
        // The TypeCode is registered before its parameters are read, so a member that points back
        // at it finds it while it is still being filled.
        table.put(start, tc);
        // These kinds have no parameters at all.
        if ((kind >= 0 && kind <= 13) || (kind >= 23 && kind <= 26)) {
            return tc;
        } else if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            tc.length = in.read_long();
        } else if (kind == TCKind._tk_fixed) {
            tc.digits = in.read_ushort();
            tc.scale = in.read_short();
        } else if (kind > 13 && kind <= 33) {
            byte[] data = Profile.readOctets(in);
            tc.readParameters(in.openEncapsulation(data), data.length, table);
        } else {
            // Covers negative kinds other than -1 and anything above 33.
            throw new MARSHAL("Unknown TypeCode kind " + kind + " at offset " + start, 1229126700,
                              CompletionStatus.COMPLETED_NO);
        }
        return tc;
    }

    /** Reads the parameters of a complex kind from its encapsulation of size octets. */
    private void readParameters(EncoderInputStream in, int size, Map<Integer, TypeCodeImpl> table) {
        // Sequence and array have no id or name: only the element type, then the bound.
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            content = read(in, table);
            length = in.read_long();
            return;
        }
        id = in.read_string();
        name = in.read_string();
        if (kind == TCKind._tk_alias || kind == TCKind._tk_value_box) {
            // For alias and value box, the content field holds the aliased or boxed type.
            content = read(in, table);
        } else if (kind == TCKind._tk_union) {
            // The discriminator must be read before the members, because each label is decoded
            // with its type.
            content = read(in, table);
            defaultIndex = in.read_long();
            readMembers(in, size, table);
        } else if (kind == TCKind._tk_value) {
            modifier = in.read_short();
            TypeCodeImpl base = read(in, table);
            // A base of kind tk_null means there is no concrete base, which is kept as null.
            content = (base.kind == TCKind._tk_null) ? null : base;
            readMembers(in, size, table);
        } else if (in(kind, MEMBER_KINDS)) {
            readMembers(in, size, table);
        }
    }

    /** The members of a struct, exception, enum, union or value. */
    private void readMembers(EncoderInputStream in, int size, Map<Integer, TypeCodeImpl> table) {
        int count = in.read_long();
        // A count can never be more than the number of octets in the encapsulation, so a corrupt
        // count fails before any arrays are allocated; for example, a count of 1000 in a 40-octet
        // encapsulation throws MARSHAL.
        if (count < 0 || count > size) {
            throw new MARSHAL("Invalid member count " + count, 1229126702, CompletionStatus.COMPLETED_NO);
        }
        names = new String[count];
        // Enums carry names only, labels exist only for unions, and visibilities only for values.
        types = new TypeCode[kind == TCKind._tk_enum ? 0 : count];
        labels = new Any[kind == TCKind._tk_union ? count : 0];
        visibilities = new short[kind == TCKind._tk_value ? count : 0];
        for (int i = 0; i < count; i++) {
            if (kind == TCKind._tk_union) {
                AnyImpl label = new AnyImpl();
                label.read_value(in, content);
                // The label read for the default member is replaced with octet 0, so that member
                // always reports an octet label.
                if (i == defaultIndex) {
                    label.insert_octet((byte) 0);
                }
                labels[i] = label;
            }
            names[i] = in.read_string();
            if (kind != TCKind._tk_enum) {
                types[i] = read(in, table);
            }
            if (kind == TCKind._tk_value) {
                visibilities[i] = in.read_short();
            }
        }
    }

    private static boolean in(int kind, int... kinds) {
        for (int k : kinds) {
            if (k == kind) {
                return true;
            }
        }
        return false;
    }

    private void need(int... kinds) throws BadKind {
        if (!in(kind, kinds)) {
            throw new BadKind();
        }
    }

    /**
     * The index is checked against names.length, which is the member count for every member kind.
     */
    private int member(int index, int... kinds) throws BadKind, Bounds {
        need(kinds);
        if (index < 0 || index >= names.length) {
            throw new Bounds();
        }
        return index;
    }

    public TCKind kind() {
        // Kind 33 maps to the local constant; from_int handles every other kind.
        return kind == TK_LOCAL_INTERFACE.value() ? TK_LOCAL_INTERFACE : TCKind.from_int(kind);
    }

    public boolean equal(TypeCode tc) {
        // A new seen-list for each call, so no state carries over between comparisons.
        return same(this, tc, false, new ArrayList<>());
    }

    public boolean equivalent(TypeCode tc) {
        return same(this, tc, true, new ArrayList<>());
    }

    /**
     * Compares two TypeCodes through their operations; equivalence skips aliases and names and
     * compares ids where both have one. Pairs already being compared count as the same.
     */
    private static boolean same(TypeCode a, TypeCode b, boolean equivalent, List<TypeCode[]> seen) {
        try {
            // Aliases are unwrapped only for equivalent; equal treats an alias as a type of its
            // own.
            while (equivalent && a.kind().value() == TCKind._tk_alias) {
                a = a.content_type();
            }
            while (equivalent && b.kind().value() == TCKind._tk_alias) {
                b = b.content_type();
            }
            if (a == b) {
                return true;
            }
            // A pair that is already under comparison counts as the same, which ends recursion
            // through a cyclic type; the list is searched linearly.
            for (TypeCode[] pair : seen) {
                if (pair[0] == a && pair[1] == b) {
                    return true;
                }
            }
            seen.add(new TypeCode[] {a, b});
            int k = a.kind().value();
            if (k != b.kind().value()) {
                return false;
            }
            if (in(k, ID_KINDS)) {
                // Under equivalence, when both sides have an id the ids alone decide, and the
                // structure is not compared.
                if (equivalent && !a.id().isEmpty() && !b.id().isEmpty()) {
                    return a.id().equals(b.id());
                }
                if (!a.id().equals(b.id()) || (!equivalent && !a.name().equals(b.name()))) {
                    return false;
                }
            }
            switch (k) {
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                return a.length() == b.length();
            case TCKind._tk_fixed:
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                return a.length() == b.length() && same(a.content_type(), b.content_type(), equivalent, seen);
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                return same(a.content_type(), b.content_type(), equivalent, seen);
            case TCKind._tk_union:
                if (a.default_index() != b.default_index()
                    || !same(a.discriminator_type(), b.discriminator_type(), equivalent, seen)) {
                    return false;
                }
                break;
            case TCKind._tk_value:
                TypeCode baseA = a.concrete_base_type();
                TypeCode baseB = b.concrete_base_type();
                if (a.type_modifier() != b.type_modifier() || (baseA == null) != (baseB == null)
                    || (baseA != null && !same(baseA, baseB, equivalent, seen))) {
                    return false;
                }
                break;
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_enum:
                break;
            default:
                // Kinds that have no parameters beyond an id and name are equal once their kinds,
                // and any ids, match.
                return true;
            }
            int count = a.member_count();
            if (count != b.member_count()) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                // Member names count for equal, and for enums they count under equivalence too,
                // since for enums the names are the values.
                if ((!equivalent || k == TCKind._tk_enum) && !a.member_name(i).equals(b.member_name(i))) {
                    return false;
                }
                if (k != TCKind._tk_enum && !same(a.member_type(i), b.member_type(i), equivalent, seen)) {
                    return false;
                }
                if (k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i))) {
                    return false;
                }
                if (k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i)) {
                    return false;
                }
            }
            return true;
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE("TypeCode of kind " + a.kind().value() + " without its parameters",
                                   1229126703, CompletionStatus.COMPLETED_NO);
        }
    }

    /** A copy without the optional names (enum member names stay), aliases kept. */
    public TypeCode get_compact_typecode() {
        return compact(this, new IdentityHashMap<>());
    }

    private static TypeCode compact(TypeCode tc, Map<TypeCode, TypeCode> done) {
        // Nulls and other TypeCode implementations are returned as they are, and a TypeCode
        // already copied maps to its copy, so cycles link copies to copies.
        if (!(tc instanceof TypeCodeImpl) || done.containsKey(tc)) {
            return tc == null ? null : done.getOrDefault(tc, tc);
        }
        TypeCodeImpl copy;
        try {
            // clone is shallow, so names and types get new arrays before they change; labels and
            // visibilities stay shared with the original.
            copy = (TypeCodeImpl) ((TypeCodeImpl) tc).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // The copy is registered before the recursion, so a member that refers back to this
        // TypeCode gets the copy.
        done.put(tc, copy);
        copy.name = "";
        // Enum member names are the enum's values, so they are kept.
        if (copy.kind != TCKind._tk_enum) {
            copy.names = new String[copy.names.length];
            Arrays.fill(copy.names, "");
        }
        copy.types = copy.types.clone();
        for (int i = 0; i < copy.types.length; i++) {
            copy.types[i] = compact(copy.types[i], done);
        }
        copy.content = compact(copy.content, done);
        return copy;
    }

    public String id() throws BadKind {
        // Returns "" when no id was read.
        need(ID_KINDS);
        return id;
    }

    public String name() throws BadKind {
        need(ID_KINDS);
        return name;
    }

    public int member_count() throws BadKind {
        need(MEMBER_KINDS);
        return names.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        return names[member(index, MEMBER_KINDS)];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        // Enums are left out because they have no member types.
        return types[member(index, TCKind._tk_struct, TCKind._tk_union, TCKind._tk_except, TCKind._tk_value)];
    }

    public Any member_label(int index) throws BadKind, Bounds {
        return labels[member(index, TCKind._tk_union)];
    }

    public TypeCode discriminator_type() throws BadKind {
        need(TCKind._tk_union);
        // The discriminator shares the content field.
        return content;
    }

    public int default_index() throws BadKind {
        need(TCKind._tk_union);
        return defaultIndex;
    }

    public int length() throws BadKind {
        need(TCKind._tk_string, TCKind._tk_wstring, TCKind._tk_sequence, TCKind._tk_array);
        return length;
    }

    public TypeCode content_type() throws BadKind {
        need(TCKind._tk_sequence, TCKind._tk_array, TCKind._tk_alias, TCKind._tk_value_box);
        return content;
    }

    public short fixed_digits() throws BadKind {
        need(TCKind._tk_fixed);
        return digits;
    }

    public short fixed_scale() throws BadKind {
        need(TCKind._tk_fixed);
        return scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        return visibilities[member(index, TCKind._tk_value)];
    }

    public short type_modifier() throws BadKind {
        need(TCKind._tk_value);
        return modifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        need(TCKind._tk_value);
        // null when the value type has no concrete base.
        return content;
    }
}
