/*
 * Encodes CDR values big-endian into a byte array that grows as needed. Every typed write goes
 * through reserve, which pads index to the type's alignment and enlarges buf, and then stores the
 * octets most significant first. A GIOP message is written in order: beginMessage puts a 12-octet
 * header with a zero size, the body follows, and finishMessage patches the size at offset 8. Wide
 * strings and wide characters, TypeCodes and anys throw NO_IMPLEMENT, and object references must
 * come from this ORB. create_input_stream gives back the written octets as an EncoderInputStream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientSubcontract;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Writes CDR, big-endian, into a growing buffer: what the ORB itself sends (GIOP headers and
 * bodies, strings, longs, octet sequences, object references and encapsulations). Alignment is
 * counted from the start of the buffer, which is the start of the message or encapsulation.
 */
public class EncoderOutputStream extends CDROutputStream
{
    final ORB orb;
    /**
     * The buffer starts at 256 octets; reserve at least doubles it when more room is needed.
     */
    byte[] buf = new byte[256];
    int index;
    /**
     * GIOP 1.2 is the default until beginMessage sets the version; alignBody and
     * create_input_stream use it.
     */
    byte giopMajor = 1;
    byte giopMinor = 2;
    private byte mode = 1;
    /**
     * write_string uses UTF-8 only when this is the UTF-8 code set, and ISO-8859-1 for any other
     * value.
     */
    int charCodeSet = TcsToCharConverter.ISO_8859_1;

    public EncoderOutputStream(ORB orb) {
        this.orb = orb;
    }

    /** An encapsulation: its first octet is the byte order, big-endian here. */
    public static EncoderOutputStream encapsulation(ORB orb) {
        EncoderOutputStream out = new EncoderOutputStream(orb);
        // Octet 0, the byte-order flag, counts toward alignment. For example, a long written next
        // is padded to offset 4, with octets 1 to 3 as padding.
        out.write_octet((byte) 0);
        return out;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public byte[] toByteArray() {
        // Returns a copy of the written part only, so later writes do not change it.
        return Arrays.copyOf(buf, index);
    }

    /** 1 is CDR, which is all this stream writes; the mode is kept for callers that switch it. */
    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    private void reserve(int align, int count) {
        // Pads index up to a multiple of align; for example, index 5 with align 4 becomes 8. The
        // padding octets are not written, so they keep the zeros the array was filled with when it
        // was made or grown.
        index += (align - index % align) % align;
        if (index + count > buf.length) {
            // For example, with 256 octets, index 250 and count 16, the buffer grows to 512.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, index + count));
        }
    }

    /**
     * Writes at an absolute position without alignment or growth, so the caller must already have
     * room there. finishMessage uses it to patch the size after the body is written.
     */
    void putLong(int at, int value) {
        buf[at] = (byte) (value >>> 24);
        buf[at + 1] = (byte) (value >>> 16);
        buf[at + 2] = (byte) (value >>> 8);
        buf[at + 3] = (byte) value;
    }

    public void write_octet(byte value) {
        reserve(1, 1);
        buf[index++] = value;
    }

    public void write_boolean(boolean value) {
        write_octet((byte) (value ? 1 : 0));
    }

    public void write_char(char value) {
        // Only the low 8 bits of the char are kept.
        write_octet((byte) value);
    }

    public void write_short(short value) {
        reserve(2, 2);
        buf[index++] = (byte) (value >>> 8);
        buf[index++] = (byte) value;
    }

    public void write_ushort(short value) {
        write_short(value);
    }

    public void write_long(int value) {
        reserve(4, 4);
        putLong(index, value);
        index += 4;
    }

    public void write_ulong(int value) {
        write_long(value);
    }

    public void write_longlong(long value) {
        reserve(8, 8);
        // The high 32 bits go first, which keeps the value big-endian.
        putLong(index, (int) (value >>> 32));
        putLong(index + 4, (int) value);
        index += 8;
    }

    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    public void write_float(float value) {
        write_long(Float.floatToIntBits(value));
    }

    public void write_double(double value) {
        write_longlong(Double.doubleToLongBits(value));
    }

    /** A long length that counts the terminating null, the octets, then the null. */
    public void write_string(String value) {
        // Characters the chosen charset cannot encode are replaced by String.getBytes. For
        // example, "abc" is written as the length 4, then a, b, c and a zero octet.
        byte[] bytes = value.getBytes(charCodeSet == TcsToCharConverter.UTF_8 ? StandardCharsets.UTF_8
                                                                               : StandardCharsets.ISO_8859_1);
        write_long(bytes.length + 1);
        write_octet_array(bytes, 0, bytes.length);
        write_octet((byte) 0);
    }

    public void write_wchar(char value) {
        // write_wstring always throws, so write_wchar and write_wchar_array always throw
        // NO_IMPLEMENT.
        write_wstring(String.valueOf(value));
    }

    public void write_wstring(String value) {
        throw new NO_IMPLEMENT("The ORB writes no wide strings");
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        // Octet arrays need no alignment and are copied in one step.
        reserve(1, length);
        System.arraycopy(value, offset, buf, index, length);
        index += length;
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_boolean(value[offset + i]);
        }
    }

    public void write_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_char(value[offset + i]);
        }
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_wchar(value[offset + i]);
        }
    }

    public void write_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_short(value[offset + i]);
        }
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_long(value[offset + i]);
        }
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_longlong(value[offset + i]);
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_float(value[offset + i]);
        }
    }

    public void write_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_double(value[offset + i]);
        }
    }

    /** Writes the IOR of a reference that this ORB made; null is written as a nil IOR. */
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null) {
            // A null reference is written as the IOR that the one-argument constructor makes.
            new IOR(orb).write(this);
            return;
        }
        org.omg.CORBA.portable.Delegate delegate = ((ObjectImpl) value)._get_delegate();
        // Only references whose delegate is this ORB's ClientSubcontract have an IOR to write. Any
        // other reference is refused with BAD_PARAM.
        if (!(delegate instanceof ClientSubcontract)) {
            throw new BAD_PARAM("Not a reference of this ORB", 1229126666, CompletionStatus.COMPLETED_NO);
        }
        ((ClientSubcontract) delegate).getIOR().write(this);
    }

    public void write_TypeCode(TypeCode value) {
        throw new NO_IMPLEMENT("The ORB writes no TypeCodes");
    }

    public void write_any(Any value) {
        throw new NO_IMPLEMENT("The ORB writes no anys");
    }

    /** Starts a GIOP message, big-endian; finishMessage fills in its size. */
    void beginMessage(byte major, byte minor, int type) {
        giopMajor = major;
        giopMinor = minor;
        // The header is the magic octets, the version, a zero flags octet (big-endian, no
        // fragments), the message type and four zero size octets. It must be the first write,
        // because finishMessage patches offset 8.
        write_octet_array(new byte[] {'G', 'I', 'O', 'P', major, minor, 0, (byte) type, 0, 0, 0, 0}, 0, 12);
    }

    byte[] finishMessage() {
        // The size leaves out the 12 header octets; for example, a 40-octet body leaves index at
        // 52 and a size of 40.
        putLong(8, index - 12);
        return toByteArray();
    }

    /** A service context list: pairs of context id (Integer) and context data (byte[]). */
    void writeServiceContexts(java.util.List<Object[]> contexts) {
        // Each context is written as its id, then a long length and the octets, in the order
        // readServiceContexts in EncoderInputStream reads them.
        write_long(contexts.size());
        for (Object[] c : contexts) {
            byte[] data = (byte[]) c[1];
            write_ulong((Integer) c[0]);
            write_long(data.length);
            write_octet_array(data, 0, data.length);
        }
    }

    /** From GIOP 1.2 on, a request or reply body starts on an 8-octet boundary. */
    void alignBody() {
        if (giopMinor >= 2) {
            // Pads only, with a count of 0; for example, index 60 becomes 64. Unlike the input
            // side, it pads even when no body follows.
            reserve(8, 0);
        }
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // The stream starts at 0, so the reader sees every octet written, including any header or
        // byte-order octet, read big-endian.
        return new EncoderInputStream(orb, toByteArray(), 0, index, false, giopMajor, giopMinor);
    }
}
