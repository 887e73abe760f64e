/*
 * Holds the state shared by the CDR and IDR value readers and implements the primitive reads
 * directly over the buffer of an EncoderInputStream, taking byte order, GIOP version and
 * fragmentation from it at construction. Every primitive read first calls the subclass's
 * alignAndCheck, which pads to the alignment and makes the octets available, then consumes them
 * with fast_read_byte or an array copy. Code set converters, partner versions and the codebase
 * come from the stream's connection when it has one. A thread-local stack of class loaders lets
 * value reading find the loader for the classes it must load.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueInputStream;

/**
 * The base of the CDR and IDR readers: the state that value reading shares, and the primitive
 * reads over the buffer of an EncoderInputStream. Positions are indexes into that buffer, which
 * starts at the start of the message or encapsulation, so CDR alignment is counted from there.
 */
public abstract class DataValueReader extends org.omg.CORBA_2_3.portable.InputStream
    implements org.omg.CORBA.DataInputStream, ValueInputStream
{
    private static final String CLASS = DataValueReader.class.getName();

    /** blockLength when no chunk is open; also the lowest value tag. */
    static final long NO_CHUNK = 2147483392L;

    static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** Marks a value that the value handler must still read. */
    static final Serializable PENDING_READ = new PendingReadMarker();

    static final boolean isJ9VM = String.valueOf(System.getProperty("java.vm.name")).contains("J9");

    /** The stack of latest user-defined class loaders of the thread. */
    static final ThreadLocal threadLocalStack = ThreadLocal.withInitial(Stack::new);

    EncoderInputStream encoderStream;
    ORB orb;
    boolean littleEndian;
    boolean preGIOP12_CDR;
    boolean fragmentable;
    boolean isCollocated;

    /**
     * Starts at NO_CHUNK, meaning no chunk is open until a chunked value begins.
     */
    long blockLength = NO_CHUNK;
    boolean isChunked;
    boolean prevIsChunked;
    int end_flag;
    boolean customStreamEnd;
    int customStreamLevel;
    Stack customStreamStack;

    int valueIndirection;
    Class valueClass;
    String repositoryIDString;
    ClassNotFoundException classNotFound;
    ClassLoader streamClassLoader;
    ValueHandlerImpl valueHandler;
    Map serializedFieldsInfo = new HashMap();
    Map deepCopyMap;
    Object typeStore;

    TcsToCharConverter tcsCConverter;
    TcsToCharConverter tcsWConverter;

    FVDCodeBaseDelegate cbDelegate;
    Object codeBaseServerIOR;
    CodeBase runTimeCodeBase;

    protected DataValueReader(EncoderInputStream stream) {
        encoderStream = stream;
        orb = stream.orb;
        littleEndian = stream.littleEndian;
        // Set for GIOP 1.0 and 1.1 streams; these are copies, so later changes to the stream's
        // fields are not seen here.
        preGIOP12_CDR = stream.giopMajor == 1 && stream.giopMinor < 2;
        fragmentable = stream.fragmentable;
    }

    /** A value that the value handler reads after the reader has read its header. */
    static class PendingReadMarker implements Serializable
    {
        boolean popLudcl;
    }

    /** A reference to a value of the same process, by its position. */
    static class COLLOCATED_REF_VALUE implements Serializable
    {
        int crossRefPointer;
    }

    /** Makes the stubs of remote interfaces for the references read. */
    static class InterfaceClassToStubClassInfoCache
    {
        /**
         * A stub of the RMI-IIOP name _Interface_Stub, from the package of the interface, whose
         * delegate is that of the reference that the ORB makes from the IOR; null for a nil IOR.
         */
        static Object createNewObjRef(Class ifc, IOR ior, String codebase, String typeId,
                                      DataValueReader reader) {
            if (ior.isNil()) {
                return null;
            }
            // For example, a.b.Account gives a.b._Account_Stub, and an interface without a
            // package, Foo, gives _Foo_Stub because dot is -1.
            String name = ifc.getName();
            int dot = name.lastIndexOf('.');
            String stubName = name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Stub";
            try {
                ClassLoader loader = ifc.getClassLoader();
                // Both loader arguments are the interface's own loader, and the class that
                // newObjRef instantiates gets the delegate of the ORB's reference.
                return reader.newObjRef(ior, Utility.loadClassForClass(stubName, codebase, loader, ifc, loader), null);
            } catch (ClassNotFoundException e) {
                throw noStub(stubName, typeId, e);
            }
        }
    }

    /**
     * Traces the cause and wraps it in a MARSHAL naming the stub and the type id, so both stub
     * failures report alike.
     */
    private static MARSHAL noStub(String stubName, String typeId, Exception e) {
        Trc.ffdc(e, CLASS, "createNewObjRef");
        MARSHAL m = new MARSHAL("No stub " + stubName + " for " + typeId, 1229126803, CompletionStatus.COMPLETED_NO);
        m.initCause(e);
        return m;
    }

    // ---- buffer access ----

    public int get_offset() {
        return encoderStream.offsetBase + encoderStream.index;
    }

    public int getBufferIndex() {
        return encoderStream.index;
    }

    public int getBufferStart() {
        return encoderStream.start;
    }

    public int getSize() {
        return encoderStream.size;
    }

    public int getCurrentRemaining() {
        return encoderStream.size - encoderStream.index;
    }

    public byte fast_read_byte() {
        // Does no bounds or alignment check, so callers must call alignAndCheck or checkSize
        // first.
        return encoderStream.buf[encoderStream.index++];
    }

    public void skip(int count) {
        // Moves the index without checking that the octets are present.
        encoderStream.index += count;
    }

    public int mark() {
        return encoderStream.mark();
    }

    public void reset(int mark) {
        encoderStream.reset(mark);
    }

    /** Makes sure that count more octets are in the buffer. */
    public void checkSize(int count) {
        // Only when the buffer runs short is availableData asked for count octets with alignment
        // 1.
        if (encoderStream.index + count > encoderStream.size) {
            availableData(1, count, count);
        }
    }

    public void toAlign(Aligner aligner, int align) {
        int index = encoderStream.index;
        // Without an Aligner the padding counts from buffer index 0: index 5 with align 4 pads 3
        // to reach 8, and index 8 pads 0.
        encoderStream.index += (aligner != null) ? aligner.padding(index) : (align - index % align) % align;
    }

    public void closeBuffer() {
        // After closing, the buffer is empty and its index and size are both 0.
        encoderStream.buf = EMPTY_BYTE_ARRAY;
        encoderStream.index = encoderStream.size = 0;
    }

    // ---- primitives ----

    public byte read_octet() {
        alignAndCheck(1, 1);
        return fast_read_byte();
    }

    /** An integer of size octets, aligned to its size, in the stream's byte order. */
    private long readInteger(int size) {
        // read_octet_array treats alignAndCheck's result as the number of octets it may read from
        // the buffer; below 1 here means none, and checkSize then asks availableData for all size
        // octets.
        if (alignAndCheck(size, size) < 1) {
            checkSize(size);
        }
        long value = 0;
        for (int i = 0; i < size; i++) {
            long b = fast_read_byte() & 0xff;
            // Little-endian places octet i at bits 8i, while big-endian shifts the earlier octets
            // up. For example, octets 01 02 read as a short give 513 little-endian and 258
            // big-endian.
            value = littleEndian ? value | (b << (8 * i)) : (value << 8) | b;
        }
        return value;
    }

    public short read_short() {
        // The narrowing keeps the sign, so octets FF FF give -1.
        return (short) readInteger(2);
    }

    public int read_long() {
        return (int) readInteger(4);
    }

    public long read_longlong() {
        return readInteger(8);
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        while (length > 0) {
            // Each round copies as many octets as alignAndCheck reports available, and the loop
            // runs until length is used up.
            int n = alignAndCheck(1, length);
            System.arraycopy(encoderStream.buf, encoderStream.index, value, offset, n);
            encoderStream.index += n;
            offset += n;
            length -= n;
        }
    }

    public int read_longInVarint() {
        // The narrowing drops the high 32 bits.
        return (int) read_longlongInVarint();
    }

    /**
     * A signed varint (LEB128): seven bits an octet, the low group first, the high bit set on
     * every octet but the last, whose bit 6 is the sign. -1 is 0x7F; -64..63 take one octet.
     */
    public long read_longlongInVarint() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = read_octet();
            value |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while (b < 0);
        // For example, octets BF 7F give 0x3F, then 0x7F shifted by 7 is added for 16319; bit 6 of
        // the last octet is set, so -1 shifted by 14 is ORed in and the result is -65. At 64 bits
        // or more, no sign extension is applied.
        return (shift < 64 && (b & 0x40) != 0) ? value | (-1L << shift) : value;
    }

    // ---- code sets and versions ----

    public TcsToCharConverter getTcsCConverter() {
        // Converters are made from the stream's code sets at first use, so a code set changed
        // after that is not seen by this reader.
        if (tcsCConverter == null) {
            tcsCConverter = TcsToCharConverter.getConverter(encoderStream.charCodeSet);
        }
        return tcsCConverter;
    }

    public TcsToCharConverter getTcsWConverter() {
        if (tcsWConverter == null) {
            tcsWConverter = TcsToCharConverter.getConverter(encoderStream.wcharCodeSet);
        }
        return tcsWConverter;
    }

    public void raiseWCharMarshal(String message) {
        throw new MARSHAL(message, 1229126668, CompletionStatus.COMPLETED_NO);
    }

    public byte getPartnerMajor() {
        // A stream without a connection reports version 0.0.
        return encoderStream.connection == null ? 0 : encoderStream.connection.partnerMajor;
    }

    public byte getPartnerMinor() {
        return encoderStream.connection == null ? 0 : encoderStream.connection.partnerMinor;
    }

    public Interop getInterop() {
        return orb.interop;
    }

    public Connection getConnection() {
        return encoderStream.getConnection();
    }

    public Object getCodeBaseRef() {
        return encoderStream.getConnection() == null ? null : encoderStream.getConnection().getCodeBaseRef();
    }

    // ---- object references ----

    public IOR getIOR() {
        return new IOR(orb);
    }

    /** The reference, null when nil; with an ObjectImpl class, an instance of it with the reference's delegate. */
    public org.omg.CORBA.Object newObjRef(IOR ior, Class cls, Object unused) {
        // A nil IOR gives null without creating a reference.
        org.omg.CORBA.Object ref = ior.isNil() ? null : orb.makeReference(ior);
        if (ref == null || cls == null) {
            return ref;
        }
        try {
            // The class must extend ObjectImpl and have an accessible no-argument constructor;
            // otherwise the call ends in MARSHAL through noStub.
            ObjectImpl stub = (ObjectImpl) cls.getDeclaredConstructor().newInstance();
            stub._set_delegate(((ObjectImpl) ref)._get_delegate());
            return stub;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw noStub(cls.getName(), ior.getTypeId(), e);
        }
    }

    // ---- modes, used by IDR ----

    byte mode = 1;

    void setMode(byte mode) {
        this.mode = mode;
    }

    byte getMode() {
        return mode;
    }

    public Object readValueTagOrIndirection() {
        throw new NO_IMPLEMENT("value tags as objects are read by the IDR reader only");
    }

    Object skipFieldsUsingTypeCode(MARSHAL exception, TypeCode tc) throws ClassNotFoundException {
        // This base version cannot skip fields and rethrows the MARSHAL it was given.
        throw exception;
    }

    IIOPInputStream getIOInputStream() {
        throw new NO_IMPLEMENT("the stream bridge is used by the IDR reader only");
    }

    public String getRepositoryIDString() {
        return repositoryIDString;
    }

    public void setClassNotFound(ClassNotFoundException e) {
        classNotFound = e;
    }

    // ---- value reading support ----

    /**
     * Whether end tags count every nested value rather than the chunked ones only, as before
     * CORBA 2.4. No partner of this reader writes them so.
     */
    public boolean useOldNestingDepths() {
        return false;
    }

    /**
     * The loader of the latest class on the call stack that a user-defined loader other than the
     * ORB's own loaded; else the ORB's loader.
     */
    public ClassLoader latestUserDefinedLoader() {
        // The walk starts at this method's own frame, whose loader is own and so is filtered out;
        // the bootstrap loader shows as null and is skipped, as is the platform loader.
        ClassLoader platform = ClassLoader.getPlatformClassLoader();
        ClassLoader own = DataValueReader.class.getClassLoader();
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
            .map(frame -> frame.getDeclaringClass().getClassLoader())
            .filter(loader -> loader != null && loader != platform && loader != own)
            .findFirst().orElse(own));
    }

    /** Pushes a loader on the thread's LUDCL stack; the callers pop it themselves when asked to. */
    public void pushLUDCL(ClassLoader loader, boolean popLudcl) {
        ((Stack) threadLocalStack.get()).push(loader);
    }

    public void popLUDCL() {
        // The stack belongs to this thread and is created by withInitial on first use.
        Stack stack = (Stack) threadLocalStack.get();
        // An empty stack is left as it is, so an extra pop does not throw.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    public ClassLoader peekLUDCL() {
        Stack stack = (Stack) threadLocalStack.get();
        // Returns null when nothing has been pushed on this thread.
        return stack.isEmpty() ? null : (ClassLoader) stack.peek();
    }

    public String[] _truncatable_ids() {
        return new String[] {"IDL:omg.org/CORBA/DataInputStream:1.0"};
    }

    // ---- implemented by the readers ----

    public abstract int alignAndCheck(int align, int size);

    public abstract int alignAndCheck(Aligner aligner, int align, int size);

    /**
     * checkSize calls this with alignment 1 when the buffer holds fewer octets than requested.
     */
    public abstract int availableData(int align, int size, int request);

    abstract void end_block();

    public abstract String peekUserExceptionId();

    public abstract long read_longlong_from_long();

    public abstract Object fast_readAnyOpt();

    public abstract Object readAnyOpt();

    public abstract void read_any_array(Any[] value, int offset, int length);

    public abstract Serializable fast_read_value();

    public abstract Serializable fast_read_value(Class cls);

    public abstract Object fast_read_abstract_interface(Class cls);

    public abstract void post_fast_read_value(boolean prevChunked);

    public abstract void post_fast_read_value2(boolean prevChunked);

    public abstract void addToValueCache(Object value);

    public abstract void addToValueCache(int index, Object value);

    public abstract int getValueIndirection();

    public abstract void setValueIndirection(int value);

    public abstract CodeBase getFVDCodeBase();
}
