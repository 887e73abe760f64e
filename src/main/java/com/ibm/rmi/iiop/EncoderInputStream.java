/*
 * Reads GIOP messages, encapsulations and other CDR or IDR octets from one byte array. Every typed
 * read goes to a DataValueReader picked once at construction: CDRReaderImpl by default, or
 * IDRReaderImpl through idr(). The reader gets this stream itself, so it shares the buffer,
 * position, size, byte order and code set fields kept here. When a read runs past size,
 * getNextBuffer can append the body of the next queued fragment; without fragments, grow ends the
 * read with MARSHAL. openEncapsulation starts a child stream that keeps the connection, the code
 * sets and a position base taken from this stream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ValueInputStream;

/**
 * An input stream over one buffer: a GIOP message (with the fragments that follow it), an
 * encapsulation or any CDR octets. Its reader does the decoding; every InputStream call goes to
 * it. The buffer holds the message from its first octet, so alignment is counted from there.
 */
public class EncoderInputStream extends CDRInputStream
    implements org.omg.CORBA.DataInputStream, ValueInputStream
{
    /** GIOP message flag: more fragments follow. */
    static final int MORE_FRAGMENTS = 0x02;

    final ORB orb;
    byte[] buf;
    /**
     * start is where reading begins (1 for an encapsulation, after its byte-order octet), index is
     * the current position and size is the end of the valid octets; all three are positions in
     * buf.
     */
    int start;
    int index;
    int size;
    /** Stream offset of buf[0]; an encapsulation counts from the enclosing stream. */
    int offsetBase;
    final boolean littleEndian;
    final byte giopMajor;
    final byte giopMinor;
    Connection connection;
    /**
     * These code sets stay in force until setCodeSets changes them, and openEncapsulation copies
     * them to child streams.
     */
    int charCodeSet = TcsToCharConverter.ISO_8859_1;
    int wcharCodeSet = TcsToCharConverter.UTF_16;
    /** The fragments of this message still to come, when it is fragmented. */
    BlockingQueue<byte[]> fragments;
    /**
     * True while more fragments may still come; getNextBuffer clears it once a fragment arrives
     * without the more-fragments flag.
     */
    boolean fragmentable;
    /**
     * Fixed for the life of the stream, so one stream never mixes CDR and IDR decoding.
     */
    final DataValueReader reader;

    /**
     * A stream over buf from start to size, in the given byte order and GIOP version.
     */
    public EncoderInputStream(ORB orb, byte[] buf, int start, int size, boolean littleEndian,
                              byte giopMajor, byte giopMinor) {
        // No fragment queue, so fragmentable is false and a read past size cannot fetch more
        // octets.
        this(orb, buf, start, size, littleEndian, giopMajor, giopMinor, null);
    }

    EncoderInputStream(ORB orb, byte[] buf, int start, int size, boolean littleEndian,
                       byte giopMajor, byte giopMinor, BlockingQueue<byte[]> fragments) {
        this(orb, buf, start, size, littleEndian, giopMajor, giopMinor, fragments, false);
    }

    private EncoderInputStream(ORB orb, byte[] buf, int start, int size, boolean littleEndian,
                               byte giopMajor, byte giopMinor, BlockingQueue<byte[]> fragments, boolean idr) {
        this.orb = orb;
        this.buf = buf;
        // start and index begin equal, so the first read is at start.
        this.start = this.index = start;
        this.size = size;
        this.littleEndian = littleEndian;
        this.giopMajor = giopMajor;
        this.giopMinor = giopMinor;
        this.fragments = fragments;
        this.fragmentable = fragments != null;
        // Only the idr factory passes true here, so every constructor reachable from outside the
        // class gets the CDR reader.
        this.reader = idr ? new IDRReaderImpl(this) : new CDRReaderImpl(this);
    }

    /**
     * A stream over IDR data from a peer, from start to size: the same calls, read by the IDR
     * reader (varint lengths, one-octet value tags, no alignment).
     */
    public static EncoderInputStream idr(ORB orb, byte[] buf, int start, int size, boolean littleEndian,
                                         byte giopMajor, byte giopMinor) {
        return new EncoderInputStream(orb, buf, start, size, littleEndian, giopMajor, giopMinor, null, true);
    }

    /**
     * A stream over an encapsulation: its first octet gives the byte order. Positions count
     * from the enclosing stream, which has just read the encapsulation's octets.
     */
    public EncoderInputStream openEncapsulation(byte[] data) {
        // An empty encapsulation has no byte-order octet, so this refuses it before anything is
        // read (COMPLETED_NO).
        if (data.length == 0) {
            throw new MARSHAL("Empty encapsulation", 1229126661, CompletionStatus.COMPLETED_NO);
        }
        // The low bit of octet 0 gives the byte order (1 means little-endian), and reading starts
        // at 1. The GIOP version is taken from this stream.
        EncoderInputStream in = new EncoderInputStream(orb, data, 1, data.length, (data[0] & 1) != 0,
                                                       giopMajor, giopMinor);
        // The enclosing stream has just read the encapsulation's octets, so its offset minus their
        // count is where octet 0 lay. For example, an offset of 120 after reading 20 octets gives
        // a base of 100.
        in.offsetBase = reader.get_offset() - data.length;
        // The connection and code sets are copied so that strings inside the encapsulation decode
        // the same way as in the enclosing stream.
        in.connection = connection;
        in.charCodeSet = charCodeSet;
        in.wcharCodeSet = wcharCodeSet;
        return in;
    }

    /** A stream over a whole encapsulation that stands alone, such as a stringified IOR. */
    public static EncoderInputStream encapsulation(ORB orb, byte[] data) {
        // The length check keeps data[0] from being read on an empty array, which then counts as
        // big-endian. The version is fixed at 1.2 and offsetBase stays 0.
        return new EncoderInputStream(orb, data, 1, data.length, data.length > 0 && (data[0] & 1) != 0,
                                      (byte) 1, (byte) 2);
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public int get_offset() {
        return reader.get_offset();
    }

    public byte getGIOPMajor() {
        return giopMajor;
    }

    public byte getGIOPMinor() {
        return giopMinor;
    }

    public Connection getConnection() {
        return connection;
    }

    void setCodeSets(int charSet, int wcharSet) {
        charCodeSet = charSet;
        wcharCodeSet = wcharSet;
        // Drops the reader's cached converters so that converters made for the old code sets are
        // not used again.
        reader.tcsCConverter = reader.tcsWConverter = null;
    }

    /** A service context list: pairs of context id (Integer) and context data (byte[]). */
    java.util.List<Object[]> readServiceContexts() {
        // The count is read as a signed long, so a zero or negative count gives an empty list.
        // Each id is read as a ulong and boxed as an Integer.
        int count = read_long();
        java.util.List<Object[]> contexts = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = read_ulong();
            contexts.add(new Object[] {id, com.ibm.CORBA.iiop.Profile.readOctets(this)});
        }
        return contexts;
    }

    /** From GIOP 1.2 on, a body that is there starts on an 8-octet boundary. */
    void alignBody() {
        // Padding is counted from buf[0], the first octet of the message. For example, index 61
        // becomes 64, and index 64 stays 64. The index < size test skips padding when no body
        // follows.
        if (giopMinor >= 2 && index < size) {
            index += (8 - index % 8) % 8;
        }
    }

    /**
     * mark and reset move index directly, not through the reader. A mark stays valid after
     * getNextBuffer, because that keeps the old octets at the same positions.
     */
    public int mark() {
        return index;
    }

    public void reset(int mark) {
        index = mark;
    }

    public String peekUserExceptionId() {
        return reader.peekUserExceptionId();
    }

    public int read_longInVarint() {
        return reader.read_longInVarint();
    }

    /** The cache index of the value being read; the pre-built serializers cache under it. */
    public int getValueIndirection() {
        return reader.getValueIndirection();
    }

    public void addToValueCache(int index, Object value) {
        reader.addToValueCache(index, value);
    }

    public byte getMode() {
        return reader.getMode();
    }

    public void setMode(byte mode) {
        reader.setMode(mode);
    }

    /**
     * Appends the body of the next fragment of this message to the buffer, waiting for it.
     */
    public void getNextBuffer() {
        byte[] fragment;
        try {
            // Blocks until the next fragment is queued. An interruption is treated like a missing
            // fragment.
            fragment = fragmentable ? fragments.take() : null;
        } catch (InterruptedException e) {
            fragment = null;
        }
        if (fragment == null || fragment.length == 0) {
            throw new MARSHAL("No further fragment", 1229126662, CompletionStatus.COMPLETED_MAYBE);
        }
        // Octet 5 is the GIOP minor version. From 1.2 on, a fragment header carries a 4-octet
        // request id after the 12-octet message header, so the body starts at 16.
        int header = (fragment[5] >= 2) ? 16 : 12;
        // Octet 6 holds the GIOP flags. The stream and its reader are updated together, so both
        // know whether another fragment may follow.
        fragmentable = reader.fragmentable = (fragment[6] & MORE_FRAGMENTS) != 0;
        // The old octets are copied from 0 up to size, so index and marks keep their meaning. For
        // example, size 100 plus a 40-octet GIOP 1.2 fragment gives 100 + 40 - 16 = 124.
        byte[] joined = new byte[size + fragment.length - header];
        System.arraycopy(buf, 0, joined, 0, size);
        System.arraycopy(fragment, header, joined, size, fragment.length - header);
        buf = joined;
        size = joined.length;
    }

    /**
     * Called when a read needs more octets than the buffer holds and no fragment follows: the
     * data is truncated.
     */
    public void grow(int align, int count) {
        // This always throws. The message gives the current index and the number of octets wanted,
        // and the status is COMPLETED_MAYBE because part of the data has already been read.
        throw new MARSHAL("End of data at offset " + index + ", " + count + " more octets wanted",
                          1229126663, CompletionStatus.COMPLETED_MAYBE);
    }

    public void close() throws java.io.IOException {
        reader.close();
    }

    public String[] _truncatable_ids() {
        return reader._truncatable_ids();
    }

    /**
     * Every typed read from here on goes to the reader, so its byte order, alignment and length
     * format depend on whether the reader is CDR or IDR.
     */
    public boolean read_boolean() {
        return reader.read_boolean();
    }

    public char read_char() {
        return reader.read_char();
    }

    public char read_wchar() {
        return reader.read_wchar();
    }

    public byte read_octet() {
        return reader.read_octet();
    }

    public short read_short() {
        return reader.read_short();
    }

    public short read_ushort() {
        return reader.read_ushort();
    }

    public int read_long() {
        return reader.read_long();
    }

    public int read_ulong() {
        return reader.read_ulong();
    }

    public long read_longlong() {
        return reader.read_longlong();
    }

    public long read_ulonglong() {
        return reader.read_ulonglong();
    }

    public float read_float() {
        return reader.read_float();
    }

    public double read_double() {
        return reader.read_double();
    }

    public String read_string() {
        return reader.read_string();
    }

    public String read_wstring() {
        return reader.read_wstring();
    }

    public org.omg.CORBA.Object read_Object() {
        return reader.read_Object();
    }

    public TypeCode read_TypeCode() {
        return reader.read_TypeCode();
    }

    public Any read_any() {
        return reader.read_any();
    }

    public Principal read_Principal() {
        return reader.read_Principal();
    }

    public Serializable read_value() {
        return reader.read_value();
    }

    public Object read_abstract_interface() {
        return reader.read_abstract_interface();
    }

    public Object read_Abstract() {
        return reader.read_Abstract();
    }

    public Serializable read_Value() {
        return reader.read_Value();
    }

    public void read_boolean_array(boolean[] value, int offset, int length) {
        reader.read_boolean_array(value, offset, length);
    }

    public void read_char_array(char[] value, int offset, int length) {
        reader.read_char_array(value, offset, length);
    }

    public void read_wchar_array(char[] value, int offset, int length) {
        reader.read_wchar_array(value, offset, length);
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        reader.read_octet_array(value, offset, length);
    }

    public void read_short_array(short[] value, int offset, int length) {
        reader.read_short_array(value, offset, length);
    }

    public void read_ushort_array(short[] value, int offset, int length) {
        reader.read_ushort_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length) {
        reader.read_long_array(value, offset, length);
    }

    public void read_ulong_array(int[] value, int offset, int length) {
        reader.read_ulong_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length) {
        reader.read_longlong_array(value, offset, length);
    }

    public void read_ulonglong_array(long[] value, int offset, int length) {
        reader.read_ulonglong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length) {
        reader.read_float_array(value, offset, length);
    }

    public void read_double_array(double[] value, int offset, int length) {
        reader.read_double_array(value, offset, length);
    }

    public void read_any_array(org.omg.CORBA.AnySeqHolder seq, int offset, int length) {
        reader.read_any_array(seq, offset, length);
    }

    public void read_boolean_array(org.omg.CORBA.BooleanSeqHolder seq, int offset, int length) {
        reader.read_boolean_array(seq, offset, length);
    }

    public void read_char_array(org.omg.CORBA.CharSeqHolder seq, int offset, int length) {
        reader.read_char_array(seq, offset, length);
    }

    public void read_wchar_array(org.omg.CORBA.WCharSeqHolder seq, int offset, int length) {
        reader.read_wchar_array(seq, offset, length);
    }

    public void read_octet_array(org.omg.CORBA.OctetSeqHolder seq, int offset, int length) {
        reader.read_octet_array(seq, offset, length);
    }

    public void read_short_array(org.omg.CORBA.ShortSeqHolder seq, int offset, int length) {
        reader.read_short_array(seq, offset, length);
    }

    public void read_ushort_array(org.omg.CORBA.UShortSeqHolder seq, int offset, int length) {
        reader.read_ushort_array(seq, offset, length);
    }

    public void read_long_array(org.omg.CORBA.LongSeqHolder seq, int offset, int length) {
        reader.read_long_array(seq, offset, length);
    }

    public void read_ulong_array(org.omg.CORBA.ULongSeqHolder seq, int offset, int length) {
        reader.read_ulong_array(seq, offset, length);
    }

    public void read_longlong_array(org.omg.CORBA.LongLongSeqHolder seq, int offset, int length) {
        reader.read_longlong_array(seq, offset, length);
    }

    public void read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder seq, int offset, int length) {
        reader.read_ulonglong_array(seq, offset, length);
    }

    public void read_float_array(org.omg.CORBA.FloatSeqHolder seq, int offset, int length) {
        reader.read_float_array(seq, offset, length);
    }

    public void read_double_array(org.omg.CORBA.DoubleSeqHolder seq, int offset, int length) {
        reader.read_double_array(seq, offset, length);
    }

    /**
     * The value, object and abstract-interface reads that take a class, helper or repository id
     * also go straight to the reader.
     */
    public Serializable read_value(Class cls) {
        return reader.read_value(cls);
    }

    public Serializable read_value(BoxedValueHelper helper) {
        return reader.read_value(helper);
    }

    public Serializable read_value(Serializable value) {
        return reader.read_value(value);
    }

    public Serializable read_value(String repId) {
        return reader.read_value(repId);
    }

    public org.omg.CORBA.Object read_Object(Class cls) {
        return reader.read_Object(cls);
    }

    public Object read_abstract_interface(Class cls) {
        return reader.read_abstract_interface(cls);
    }

    /**
     * start_value and end_value only forward to the reader, which keeps any value-nesting state
     * these calls need.
     */
    public void start_value() {
        reader.start_value();
    }

    public void end_value() {
        reader.end_value();
    }
}
