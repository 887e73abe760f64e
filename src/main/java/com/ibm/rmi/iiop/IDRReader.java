/*
 * Decodes CORBA/IIOP input from an EncoderInputStream in two layouts chosen by readMode: mode 1
 * (traced as CDR) reads fixed 4-byte lengths, and every other mode (traced as IDR) reads varint
 * lengths. Value reads begin with a tag octet. It can mean null, an index back into a per-stream
 * value cache, a prebuilt serializer that decodes a common JDK type at once, or a full header with
 * type info, an optional codebase and repository ids. When a value handler must read the body, the
 * header reader sets valueClass and repositoryIDString and returns a pending marker. read_value
 * then borrows a pooled value handler to finish the read and stores the result at the value's
 * cache index. Chunked custom data is bounded by start_value, start_block, end_block and
 * end_value, and skipFieldsUsingTypeCode walks TypeCodes to step over values whose class cannot be
 * loaded.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ArrayListSerializer;
import com.ibm.rmi.io.BigDecimalSerializer;
import com.ibm.rmi.io.BigIntegerSerializer;
import com.ibm.rmi.io.BooleanArraySerializer;
import com.ibm.rmi.io.BooleanSerializer;
import com.ibm.rmi.io.ByteArraySerializer;
import com.ibm.rmi.io.ByteSerializer;
import com.ibm.rmi.io.CharArraySerializer;
import com.ibm.rmi.io.CharacterSerializer;
import com.ibm.rmi.io.DateSerializer;
import com.ibm.rmi.io.DoubleArraySerializer;
import com.ibm.rmi.io.DoubleSerializer;
import com.ibm.rmi.io.EnumSerializer;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.FloatArraySerializer;
import com.ibm.rmi.io.FloatSerializer;
import com.ibm.rmi.io.GregorianCalendarSerializer;
import com.ibm.rmi.io.HashMapSerializer;
import com.ibm.rmi.io.HashSetSerializer;
import com.ibm.rmi.io.HashtableSerializer;
import com.ibm.rmi.io.IdentityHashMapSerializer;
import com.ibm.rmi.io.IntArraySerializer;
import com.ibm.rmi.io.IntegerSerializer;
import com.ibm.rmi.io.JLBooleanArraySerializer;
import com.ibm.rmi.io.JLByteArraySerializer;
import com.ibm.rmi.io.JLCharacterArraySerializer;
import com.ibm.rmi.io.JLDoubleArraySerializer;
import com.ibm.rmi.io.JLFloatArraySerializer;
import com.ibm.rmi.io.JLIntegerArraySerializer;
import com.ibm.rmi.io.JLLongArraySerializer;
import com.ibm.rmi.io.JLShortArraySerializer;
import com.ibm.rmi.io.LinkedHashMapSerializer;
import com.ibm.rmi.io.LinkedHashSetSerializer;
import com.ibm.rmi.io.LinkedListSerializer;
import com.ibm.rmi.io.LongArraySerializer;
import com.ibm.rmi.io.LongSerializer;
import com.ibm.rmi.io.Object2DArraySerializer;
import com.ibm.rmi.io.ObjectArraySerializer;
import com.ibm.rmi.io.RandomArraySerializer;
import com.ibm.rmi.io.RandomSerializer;
import com.ibm.rmi.io.Serializer;
import com.ibm.rmi.io.ShortArraySerializer;
import com.ibm.rmi.io.ShortSerializer;
import com.ibm.rmi.io.StackSerializer;
import com.ibm.rmi.io.StringArraySerializer;
import com.ibm.rmi.io.StringSerializer;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.VectorSerializer;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * Each instance holds decoding state for one message: the value cache, the repository id and
 * codebase lists, the previous class and repid, and the chunk bounds. Values read earlier are what
 * later indirections point to, so one reader must not be shared between streams. close() drops
 * this state.
 */
public abstract class IDRReader extends DataValueReader {
    private static final String CLASS = com.ibm.rmi.iiop.IDRReader.class.getName();

    /**
     * Starts at -1 so the first value header pre-increments it to 0, which matches slot 0 of
     * valueCacheList. Every tag other than the null tag and the indirection tag takes one number,
     * prebuilt-serializer values included, so indexes sent on the wire must count values the same
     * way.
     */
    private int valueIndirectionSequence = -1;

    /**
     * Class of the last value that went down the pending-read path. A later value with tag 48
     * reuses it instead of resolving its repository id again.
     */
    private Class previousValueClass = null;

    /**
     * Repository id that tag 48 reuses. It is set by the pending-read branches of the header
     * readers and by read_value(String).
     */
    private String previousRepositoryIDString = null;

    /**
     * Indexed by value indirection number. A slot holds a finished value, the PENDING_READ
     * placeholder for a value still being read, or a cached MARSHAL for a value that had to be
     * skipped. readIndirection treats each of these three cases differently.
     */
    private List valueCacheList = new ArrayList();

    /**
     * Every repository id read in full is appended here. An indirection on the wire is a varint
     * index into this list, not a byte offset.
     */
    private List repositoryIdList = new ArrayList();

    /**
     * Value 1 selects the CDR forms of read_string and read_wstring. Any other value selects the
     * varint forms.
     */
    protected byte readMode;

    /**
     * Nesting depth of value-handler use. Each user increments it before borrowing valueHandler,
     * and the handler goes back to ValueHandlerPool only when the count falls back to 0. Nested
     * reads therefore share one handler.
     */
    private short readValueCounter = 0;

    /** Codebase list. */
    private List codebaseList = new ArrayList();

    /**
     * True from the point start_block reads a chunk length until end_block or a skip closes the
     * chunk. While it is set, blockLength holds the absolute buffer index where the chunk ends.
     */
    private boolean inBlock;

    /**
     * Constructs a reader that uses the specified stream as the source of data. The stream should not be
     * modified by the calling application as the results are undefined.
     * 
     * @param encoderStream the stream to read from.
     */
    protected IDRReader(EncoderInputStream encoderStream) {
        super(encoderStream);
    }

    /**
     * <p>
     * Reads a boolean type
     * </p>
     * 
     * @return boolean type data.
     */
    @Override
    public final boolean read_boolean() {
        // Any non-zero octet reads as true, not only 1.
        return read_octet() != 0;
    }

    /**
     * <p>
     * Read a String type
     * </p>
     * 
     * @return String type data.
     */
    @Override
    public final String read_string() {
        // Mode 1 reads a 4-byte length. The varint path passes false, so a length of -1 is not
        // taken as null: it becomes -2 after the trailing NUL is dropped, and readOctets rejects
        // it with MARSHAL.
        if (readMode == 1) {
            byte[] data = readBytesForStringInCDR();
            if (data == null) {
                return null;
            }
            if (data.length == 0) {
                return "";
            }

            // The bytes are decoded with the negotiated char code set converter. The trailing NUL
            // was already consumed and is not part of the data.
            TcsToCharConverter conv = getTcsCConverter();
            return new String(conv.convertFromByte(data));
        }
        return readStringOrIndirection(false);
    }

    /**
     * With isIndirectionAllowed true, a varint length of -1 returns null. read_codebase_URL takes
     * that null to mean that an index into codebaseList follows on the wire.
     */
    protected final String readStringOrIndirection(boolean isIndirectionAllowed) {
        byte[] data = readBytesForString(isIndirectionAllowed);
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return "";
        }
        TcsToCharConverter conv = getTcsCConverter();
        return new String(conv.convertFromByte(data));
    }

    /**
     * <p>
     * Reads a Principal type as a portable CORBA Object. This method does not make an indirection to the TypeStore.
     * </p>
     * 
     * @return the Principal type.
     */
    @Override
    public Principal read_Principal() {
        // The 4-byte length is read first and then exactly that many octets. A negative length is
        // rejected by readOctets before any allocation.
        final int len = read_long();
        byte[] name = readOctets(len);
        Principal p = new PrincipalImpl();
        p.name(name);
        return p;
    }

    @Override
    public String peekUserExceptionId() {
        // The mode is forced to 0 so the id is read with the varint string form whatever the
        // current mode is. The stream mark and reset put the position back, so the real exception
        // reader sees the id again, and the saved mode is restored last.
        final byte save_mode = getMode();
        setMode((byte) 0);
        final int mark = encoderStream.mark();
        final String id = read_string();
        encoderStream.reset(mark);
        setMode(save_mode);
        return id;
    }

    @Override
    public int alignAndCheck(int elementSize, int numElements) {
        return alignAndCheck(null, elementSize, numElements);
    }

    @Override
    public int alignAndCheck(Aligner aligner, int align, int numElements) {
        // Returns how many elements of size align fit in the data now available, after aligning
        // and fetching or growing the buffer if needed. numElements is counted in bytes by callers
        // such as skipToEndOfChunk and read_wstringInCDR. Inside custom-marshaled data it first
        // checks the chunk limits.
        int currentOffset;
        int amountRead = align;
        boolean checkChunkLength;

        // Once the reader has reached the end of custom data, every later primitive read fails
        // here until end_value clears the flag.
        if (customStreamEnd)
            throw new MARSHAL("No more custom marshaled data", 0x4f4d0008, CompletionStatus.COMPLETED_MAYBE);
        // The open-chunk state is captured before the chunk is closed below. A read that starts
        // exactly at the chunk end closes the chunk, and checkChunkLength still lets the enclosure
        // test detect that data ran past it.
        checkChunkLength = blockLength < NO_CHUNK;
        if (blockLength == getBufferIndex()) {
            blockLength = NO_CHUNK;
        }

        // Alignment happens before the zero-count return, so even an empty array read advances the
        // position to the element boundary.
        if (align > 1)
            toAlign(aligner, align);

        // A zero count returns after aligning, without any chunk or buffer check.
        if (numElements == 0)
            return 0;

        // The chunk checks apply only while custom data is being read. Example: blockLength 100,
        // index 98, align 4 gives 102 > 100, so the read fails because one element would cross the
        // chunk end.
        if (customStreamLevel != 0)
            if (blockLength < NO_CHUNK) {
                currentOffset = getBufferIndex();
                if (currentOffset + amountRead > blockLength)
                    throw new MARSHAL("Not enough custom marshaled data in chunk", 0x4f4d0008, CompletionStatus.COMPLETED_MAYBE);
            } else if (checkChunkLength && customStreamLevel <= end_flag) {
                // Reached when the chunk closed exactly at this position and the custom nesting
                // level has not gone past end_flag. More data for this enclosure is then being
                // asked for than was sent.
                throw new MARSHAL("Not enough custom marshaled data in enclosure: " + customStreamLevel + " & " + end_flag, 0x4f4d0008,
                        CompletionStatus.COMPLETED_MAYBE);
            }

        // The actual element count comes from availableData, which may switch buffers.
        return availableData(align, numElements, amountRead);
    }

    @Override
    public int availableData(int align, int numElements, int amountRead) {

        // Counts whole elements of amountRead bytes that are readable now. If not even one fits in
        // the current buffer, it first fetches the next fragment or grows the buffer.
        int currentOffset = getBufferIndex();
        int updatedAmountRead = numElements;

        // Bytes available until the end of the buffer
        if (currentOffset + amountRead > getSize()) {
            // Only a failure to fetch or grow is turned into the no-data MARSHAL. The element
            // count below never throws.
            try {
                // getting the next buffer only makes sense for fragmentable streams.
                if (fragmentable) {
                    encoderStream.getNextBuffer();
                    // blockLength is an absolute index in the old buffer, so it is rebased.
                    // Example: blockLength 120 at old offset 100 leaves 20 bytes; if the new
                    // buffer starts reading at 12, blockLength becomes 32.
                    if (blockLength != NO_CHUNK)
                        blockLength = blockLength - currentOffset + getBufferIndex();
                } else {
                    // A stream that is not fragmentable cannot fetch a next buffer, so it is asked
                    // to grow.
                    encoderStream.grow(align, numElements);
                }
            } catch (MARSHAL e) {
                throw new MARSHAL("No available data: " + e.getMessage(), 0x4f4d0008, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // The index is read again because the buffer may have changed above.
        currentOffset = getBufferIndex();
        // The byte count is capped at what the current buffer still holds.
        if (currentOffset + numElements > getSize()) {
            updatedAmountRead = getSize() - currentOffset;
        }
        // Rounds down to whole elements. Example: 10 bytes left, 16 asked for, amountRead 4 gives
        // 10, then (10 - 2) / 4 = 2 elements.
        return (updatedAmountRead - updatedAmountRead % amountRead) / amountRead;
    }

    /**
     * <p>
     * Read a character type
     * </p>
     * 
     * @return char type data.
     */
    @Override
    public final char read_char() {
        // Align and check char since CDR stream doesn't have chunks
        alignAndCheck(1, 1);

        // Pull off 1 byte and convert
        byte[] b = new byte[1];
        // A char is a single byte here. alignAndCheck(1, 1) has already made one byte available in
        // the buffer.
        b[0] = fast_read_byte();
        TcsToCharConverter conv = getTcsCConverter();
        // The byte is decoded with the char code set converter and only the first resulting char
        // is kept.
        return conv.convertFromByte(b)[0];
    }

    /**
     * <p>
     * Reads a unsigned short value.
     * </p>
     * <p>
     * <b>Note</b>: in java there is no corresponding type, so the signed short value will be returned.
     * </p>
     * 
     * @return the unsigned short
     */
    @Override
    public final short read_ushort() {
        // No conversion is done, so the bits are kept: an unsigned 0xFFFF comes back as -1.
        return read_short();
    }

    /**
     * <p>
     * Reads a unsigned long value.
     * </p>
     * <p>
     * <b>Note</b>: in java there is no corresponding type, so the signed int value will be returned.
     * </p>
     * 
     * @return the unsigned long
     */
    @Override
    public final int read_ulong() {
        // Same bit-preserving rule as read_ushort: 0xFFFFFFFF comes back as -1.
        return read_long();
    }

    /**
     * <p>
     * Reads a long value as two consecutive 32 bit values, honouring the stream's endianness.
     * </p>
     * 
     * @return the long value
     */
    @Override
    public long read_longlong_from_long() {
        long high;
        long low;
        // In little-endian order the low 32-bit word arrives first, so the two reads are swapped
        // relative to big-endian.
        if (littleEndian) {
            // The mask stops sign extension. Example: high 1 and low 0xFFFFFFFF give 0x1FFFFFFFF;
            // without the mask the low word would widen to -1, and the OR below would make the
            // whole result -1.
            low = read_long() & 0x00000000FFFFFFFFL;
            high = read_long();
            high <<= 32;
        } else {

            high = read_long();
            high <<= 32;
            low = read_long() & 0x00000000FFFFFFFFL;
        }
        high |= low;
        return high;
    }

    /**
     * <p>
     * Reads a unsigned longlong value.
     * </p>
     * <p>
     * <b>Note</b>: in java there is no corresponding type, so the long value will be returned.
     * </p>
     * 
     * @return the unsigned longlong value
     */
    @Override
    public final long read_ulonglong() {
        // Shares read_longlong, so unsigned values above Long.MAX_VALUE come back negative with
        // the same bits.
        return read_longlong();
    }

    /**
     * <p>
     * Reads a float value.
     * </p>
     * 
     * @return the float value.
     */
    @Override
    public float read_float() {
        // The float's IEEE bits come from the 32-bit read, so the stream's integer byte order also
        // applies to floats.
        return Float.intBitsToFloat(read_long());
    }

    /**
     * <p>
     * Reads a double value.
     * </p>
     * 
     * @return a double value.
     */
    @Override
    public double read_double() {
        // Same approach as read_float, using the 64-bit read.
        return Double.longBitsToDouble(read_longlong());
    }

    /**
     * Return the String that represents the repository id, or null when an indirection was received from the wire.
     * 
     * @return the repository id as a String, or null for an indirection.
     * 
     * @see org.omg.CORBA.portable.InputStream
     */
    protected final String readRepIdOrIndirection() {
        // readClassName rejects names longer than 128000 octets before allocating. A varint length
        // of -1 produces the null that read_repositoryId treats as an indirection.
        String repId = null;
        byte[] bytes = readClassName(true);
        // null is passed on so the caller reads the varint index into repositoryIdList that
        // follows.
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }

        // With the alternative encoding in use, the id is decoded with the stream's char converter
        // and then passed through RepositoryId.escape. Otherwise it is decoded as ISO 8859-1, byte
        // for byte.
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
            TcsToCharConverter conv = getTcsCConverter();
            repId = RepositoryId.escape(new String(conv.convertFromByte(bytes)));
        } else {
            // ISO 8859-1 code set
            TcsToCharConverter conv = TcsToCharConverter.getConverter(TcsToCharConverter.ISO_8859_1);
            repId = new String(conv.convertFromByte(bytes));
        }
        return repId;

    }

    /*
     * <p> Reads a typecode instance from the stream. </p> <p> A TypeCode is read as an encapsulation. In this
     * implementation, the encapsulated buffer becomes the root buffer for indirection purposes. </p>
     * 
     * @return a typecode @see org.omg.CORBA.portable.InputStream
     */
    @Override
    public TypeCode read_TypeCode() {
        // The TypeCode is read directly from encoderStream with no enclosing length.
        // fast_readAnyOpt uses an overload that takes one.
        return TypeCodeImpl.readTypeCode(encoderStream, null);
    }

    /**
     * <p>
     * Reads an any object. The read_octet at the beginning is used to read the endianness, which is useless for CDR encapsulation.
     * </p>
     * 
     * @return an any object
     * 
     * @see org.omg.CORBA.portable.InputStream
     */
    @Override
    public Any read_any() {
        TypeCode tc;
        // An any is read in three steps in this order: an endianness octet that is read and
        // ignored, the TypeCode, and then the value, which the Any decodes by that TypeCode from
        // the same stream.
        Any any = orb.create_any();

        // The first octet is the endianness of the encapsulation.
        read_octet();

        // Read its TypeCode
        tc = TypeCodeImpl.readTypeCode(encoderStream, null);

        // Now read the value of this any
        any.read_value(encoderStream, tc);

        // The returned Any owns the decoded value; nothing here is stored in valueCacheList.
        return any;
    }

    @Override
    public Object fast_readAnyOpt() {
        // Differs from readAnyOpt in two ways. A 4-byte length is read before the TypeCode and
        // passed to readTypeCode, and values are read with fast_read_value, which can return
        // PENDING_READ instead of a finished object, so the caller must complete such reads.
        Object obj;
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "fast_readAnyOpt:494");
        }
        // Endianness octet, read and ignored as in read_any.
        read_octet();

        int len = read_long();
        TCKind k = TypeCodeImpl.readTypeCode(encoderStream, len, null).kind();

        // Value and value-box kinds share one path. Only these four kinds are accepted; any other
        // kind fails with COMPLETED_NO.
        if (k.value() == TCKind._tk_value)
            obj = fast_read_value();
        else if (k.value() == TCKind._tk_value_box)
            obj = fast_read_value();
        else if (k.value() == TCKind._tk_objref)
            obj = read_Object();
        else if (k.value() == TCKind._tk_abstract_interface)
            obj = fast_read_abstract_interface();
        else
            throw new MARSHAL("Unexpected type in any", 1229125810, CompletionStatus.COMPLETED_NO);

        return obj;
    }

    @Override
    public Object readAnyOpt() {
        // Same kind dispatch as fast_readAnyOpt, except there is no length before the TypeCode and
        // each value is read to completion.
        Object obj;
        TCKind k;

        read_octet();
        k = TypeCodeImpl.readTypeCode(encoderStream, null).kind();

        if (k.value() == TCKind._tk_value)
            obj = read_value();
        else if (k.value() == TCKind._tk_value_box)
            obj = read_value();
        else if (k.value() == TCKind._tk_objref)
            obj = read_Object();
        else if (k.value() == TCKind._tk_abstract_interface)
            obj = read_abstract_interface();
        else
            throw new MARSHAL("Unexpected type " + k.value() + " in any", 1229125804, CompletionStatus.COMPLETED_NO);

        return obj;
    }

    /**
     * <p>
     * Reads an object reference type with its IOR. It uses getIOR to create an OMG CORBA object. Actually, if this method is made from the remoteObject Impl, this will return a Stub. The
     * narrow() will solve this problem making compatible the return object.
     * </p>
     * 
     * @see org.omg.CORBA.portable
     */
    @Override
    public org.omg.CORBA.Object read_Object() {
        // Without a class, read_Object(Class) creates a plain object reference through newObjRef.
        return read_Object(null); // no type given
    }

    /**
     * <p>
     * Reads an object reference type with its IOR. It uses getIOR to create an OMG CORBA object. Actually, if this method is made from the remoteObject Impl, this will return a Stub. The
     * narrow() will solve this problem making compatible the return object.
     * </p>
     * 
     * @see org.omg.CORBA.portable
     */
    @Override
    public org.omg.CORBA.Object read_Object(Class cls) {
        org.omg.CORBA.Object ret = null;
        // A fresh IOR fills itself from the stream, and its type id and codebase then drive stub
        // creation.
        final IOR ior = getIOR();
        ior.read(encoderStream);
        // A class that does not extend ObjectImpl is taken as an interface type. A stub is built
        // for it and narrowed to that class, so the caller receives an instance of cls.
        if (cls != null && !ObjectImpl.class.isAssignableFrom(cls)) {
            // For a DynamicStub class the first interface it declares becomes the type the stub is
            // built and narrowed for.
            if (DynamicStub.class.isAssignableFrom(cls)) {
                cls = cls.getInterfaces()[0];
            }
            // The stub comes from InterfaceClassToStubClassInfoCache, which receives the IOR's
            // codebase and type id together with this reader.
            Object stub = InterfaceClassToStubClassInfoCache.createNewObjRef(cls, ior, ior.getCodebase(), ior.getTypeId(), this);
            ret = (org.omg.CORBA.Object) PortableRemoteObject.narrow(stub, cls);
        } else {
            // no type given, or a hand-coded or RMI/IIOP Stub
            ret = newObjRef(ior, cls, null);
        }
        return ret;
    }

    protected final void checkCustomDataAvailability(int alignAndCount) {

        // Only applies while a chunk is open. Example: blockLength 100, index 96, alignAndCount 8
        // gives 104 > 100, so the read is refused.
        if (inBlock && getBufferIndex() + alignAndCount > blockLength) {
            throw new MARSHAL("Not enough custom marshaled data in chunk", 0x4f4d0008, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Reads a chunk length and turns blockLength into the absolute buffer index where the chunk
     * ends. blockLength is first set to NO_CHUNK, the value this class uses for no open chunk.
     * That keeps the alignment check for the length word from being held to an earlier chunk end.
     */
    private void start_block() {
        blockLength = NO_CHUNK;
        // Aligns to 4 and makes 4 bytes available for the length word. Because blockLength was
        // just reset, the check here is not held to the end of a chunk that was open before.
        alignAndCheck(null, 4, 4);

        blockLength = read_long();
        // Only a positive value below NO_CHUNK counts as a chunk length. Zero, negatives and
        // larger values mean the word was something else.
        if (blockLength > 0 && blockLength < NO_CHUNK) {
            // Start block
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "start block index_hex " + Integer.toHexString(get_offset()) + " blocklength_hex "
                        + Long.toHexString(blockLength), CLASS, "start_block599");
            }
            // Turns the relative length into the index where the chunk ends. Example: index 40
            // after the length word and length 24 give blockLength 64.
            blockLength += getBufferIndex();
            inBlock = true;
        } else {
            // not a chunk length, so put the value back
            blockLength = NO_CHUNK;
            // Moves back over the 4 bytes so the caller reads them again as whatever they really
            // are.
            skip(-4);
        }
    }

    @Override
    public void end_block() {
        // Block is not present in case of end tag
        if (!inBlock) {
            // With no open chunk there is nothing to check; an end tag arrives without a chunk.
            return;
        }

        if (blockLength != NO_CHUNK) {
            // There is a block, so verify we read exactly all data in block
            if (blockLength != getBufferIndex()) {
                // The reader stopped short of the chunk end or ran past it. In both cases the
                // custom reader and the data on the wire disagree.
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + getBufferIndex(), 1229125854, CompletionStatus.COMPLETED_NO);
            }
            blockLength = NO_CHUNK;
            inBlock = false;
        }
    }

    /**
     * Called by end_value when a custom reader left data unread. It discards the rest of the
     * current chunk, then reads tags until the end-of-value tag. A chunk-start tag has its whole
     * chunk skipped, and any other tag is read as a nested value or abstract interface so that its
     * bytes are consumed.
     */
    private void skipToEndOfValue() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "skipToEndOfValue");
        }

        // skip to end of chunk
        if (blockLength != NO_CHUNK) {
            // Skips what is left of the current chunk before looking for more tags.
            skipToEndOfChunk();
            inBlock = false;
        }

        // When available() reports data, this reader's own mark and reset are used; otherwise the
        // encoder stream's are. Each reset below must use the same kind of mark that was taken.
        boolean available = false;
        int mark = 0;
        while (true) {
            try {
                if (available()>0) {
                    available = true;
                    mark = mark();
                } else
                    available = false;
            } catch (IOException e) {
                available = false;
            }
            if (!available)
                mark = encoderStream.mark();

            // The tag is read first; for the nested-value case the position is rewound below.
            byte peek = read_octet();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "nextValue " + Integer.toHexString(peek), CLASS, "skipToEndOfValue655");
            }
            if (peek == 121) {
                // end of value
                inBlock = false;
                // Stops at the end-of-value tag, with the position just past it.
                break;
            } else if (peek == 120) {
                // begin of a chunk
                start_block();
                // A nested chunk is opened only so that its bytes can be skipped; inBlock is
                // cleared right after.
                skipToEndOfChunk();
                inBlock = false;
            } else {
                // Rewinds so the nested read sees its own tag octet.
                try {
                    // not end tag, so try to read value or abstract interface
                    if (available)
                        reset(mark);
                    else
                        encoderStream.reset(mark);

                    // Octets 0 and 1 are read as the discriminator of an abstract interface, as
                    // read_abstract_interface expects. Every other tag is read as a value.
                    if (peek == 0 || peek == 1)
                        read_abstract_interface();
                    else
                        read_value();
                } catch (MARSHAL e) {
                    // skip the remaining data using a valuetype TypeCode
                    TypeCode valTypeCode = new TypeCodeImpl(TCKind._tk_value);
                    try {
                        // A nested value that cannot be read is stepped over using a generic
                        // valuetype TypeCode. skipFieldsUsingTypeCode rethrows unless the root
                        // cause is a missing class.
                        skipFieldsUsingTypeCode(e, valTypeCode);
                    } catch (ClassNotFoundException ce) {
                        // A missing class found while skipping is wrapped in MARSHAL with that
                        // class error as its cause.
                        MARSHAL e1=new MARSHAL();
                        e1.initCause(ce);
                        throw e1;
                    }
                }
            }
        }
    }

    private void skipToEndOfChunk() {

        // Bytes left in the chunk. Zero or a negative count means the position is already at or
        // past the chunk end, so nothing is skipped.
        int skip = (int) (blockLength - getBufferIndex());
        if (skip <= 0)
            return;

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "Number of bytes to skip " + Integer.toHexString(skip), CLASS, "skipToEndOfChunk702");
        }

        // The common case: the rest of the chunk lies inside the current buffer, so one skip is
        // enough.
        if (skip < getSize() - getBufferIndex()) {
            skip(skip);
        } else {
            // Otherwise the skip is done buffer by buffer. Example: 10000 bytes to skip with 3000
            // left in the buffer: alignAndCheck(1, 10000) returns 3000, those are skipped, and the
            // next pass fetches the next buffer.
            int skipped = 0;
            while (skipped < skip) {
                int toSkip = skip - skipped;
                if (getSize() - getBufferIndex() > toSkip) {
                    skip(toSkip);
                    skipped += toSkip;
                } else {
                    // alignAndCheck fetches a new buffer when the current one is exhausted, and
                    // returns how many bytes can be skipped now.
                    toSkip = alignAndCheck(1, toSkip);
                    skip(toSkip);
                    skipped += toSkip;
                }
            }
        }
    }

    public Object read_abstract_interface() {
        // With no class, an object reference is built as a plain reference and a value is read
        // untyped.
        return read_abstract_interface(null);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_abstract_interface(java.lang.Class)
     */
    @Override
    public Object read_abstract_interface(Class cls) {
        Object ret;

        String methodName = "read_abstract_interface";
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, methodName + ":738");
        }
        // Discriminator 1 means an object reference typed by cls, and 0 means a value; cls is not
        // used for values. Any other octet is rejected.
        byte discriminator = read_octet();

        if (discriminator == 1) {
            // object reference
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, cls == null ? null : cls.getName(), CLASS, methodName + ":755");
            }
            ret = read_Object(cls);
        }

        else if (discriminator == 0) {
            // value
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, cls == null ? null : cls.getName(), CLASS, methodName + ":760");
            }
            ret = read_value();
        } else {
            // The first 10 frames of the current stack are joined into one string. If a readObject
            // frame is among them, the error reports inconsistent data (minor 1229125879);
            // otherwise it reports a Stub/Tie mismatch (minor 1229125878). The offset minus 1
            // points back at the discriminator.
            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
            String trace = "";
            for (int i = 0; i < 10; i++) {
                trace += stackTrace[i].toString() + "\n\t\t";
            }

            if (trace.contains("readObject")) {
                MARSHAL ex = new MARSHAL("Data inconsistent" + Integer.toHexString(discriminator) + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125879, CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex, CLASS, methodName + ":775");
                throw ex;
            } else {
                // This is either IIOP or not java RMI over IIOP Stub -->IIOP style marshal exception.
                MARSHAL ex = new MARSHAL("Incompatibility between Stub and Tie 0x" + Integer.toHexString(discriminator) + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125878,
                        CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex, CLASS, methodName + ":784");
                throw ex;
            }
        }
        return ret;
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_value()
     */
    @Override
    public java.io.Serializable read_value() {
        // Works in two phases. fast_read_value_ludcl reads the header and returns null, a cached
        // value, a finished value, or a PendingReadMarker. Only the marker leads to the pooled
        // value handler reading the body here.
        java.io.Serializable ret = null;

        boolean popLudclOuter = false;
        try {
            ret = fast_read_value_ludcl(true);
            // The exact-class test lets only a PendingReadMarker through; any other Serializable,
            // including one read by a serializer, is returned as it is.
            if (ret == null || ret.getClass() != PendingReadMarker.class)
                return ret;
            else {
                // The marker records whether the header read pushed a LUDCL loader, so the outer
                // finally can pop it even if the body read fails.
                popLudclOuter = ((PendingReadMarker) ret).popLudcl;
            }

            // Nested values read by the handler advance valueIndirection. Example: this value
            // takes index 3 and its fields take 4 and 5; after the restore below, addToValueCache
            // stores the result at 3.
            int saveValueIndirection = valueIndirection;

            // The counter goes up before the handler is borrowed, so nested reads reuse it and
            // only the outermost call returns it to the pool.
            readValueCounter++;
            if (valueHandler == null) {
                valueHandler = ValueHandlerPool.getValueHandler();
            }
            try {
                // The handler receives this value's index, the class resolved by the header (null
                // when it still has to be resolved) and the repository id.
                ret = valueHandler.readValue(encoderStream, valueIndirection, valueClass, repositoryIDString, null);

            } catch (CancelRequestException  cre) {
                // CancelRequestException is passed on unwrapped, so the generic Exception handler
                // below does not turn it into MARSHAL.
                throw cre;
            } catch (org.omg.CORBA.NO_IMPLEMENT e) {
                // NO_IMPLEMENT keeps its type. A class error remembered from the header read is
                // attached as its cause and then cleared, so it is not attached to a later
                // failure.
                Trc.ffdc(e, CLASS, "read_value:822");
                if (classNotFound != null) {
                    e.initCause(classNotFound);
                    classNotFound = null; // clear it
                }
                throw e;
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "read_value:829");

                // Any other exception becomes MARSHAL with COMPLETED_NO, and the original is kept
                // as its cause.
                MARSHAL ex = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125782, CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            } catch (OutOfMemoryError e) {
                Trc.ffdc(e.toString(), CLASS, "read_value:837");
                // OutOfMemoryError is caught before Error so that it becomes NO_MEMORY instead of
                // MARSHAL.
                NO_MEMORY ex = new NO_MEMORY("Unable to read value from underlying bridge : " + e.getMessage(), 1229126017, CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            } catch (Error e) {
                Trc.ffdc(e.toString(), CLASS, "read_value:845");

                MARSHAL ex = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125783, CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            } finally {
                // Runs on success and on failure, which keeps the counter balanced. The handler is
                // returned only when no outer read still uses it.
                readValueCounter--;
                if (0 == readValueCounter && null != valueHandler) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;
                }
            }
            // Restored before caching so the finished value lands at its own index and not at the
            // index of its last nested field.
            valueIndirection = saveValueIndirection;
            // the value has been completely read, so cache it
            addToValueCache(ret);

        } finally {
            // Pops the loader the header pushed, only on the J9 VM, and only after the value has
            // been read or has failed.
            if (popLudclOuter && isJ9VM)
                popLUDCL();
        }

        return ret;
    }

    /**
     * Maps a tag octet to a singleton serializer that decodes one common JDK type straight from
     * the stream; tag 91, for example, gives ByteArraySerializer. Tags not listed give null, and
     * the caller then goes on to parse a full value header.
     */
    private Serializer getPreBuiltSerializer(byte header) {

        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, Byte.valueOf(header), CLASS, "getPreBuiltSerializer(vTag)");
        }
        Serializer serializer = null;

        // The tags are grouped by kind, but the numeric order inside each group is irregular, so a
        // new tag must be checked against every case.
        switch (header) {
        // Object arrays
        case -126:
            serializer = ObjectArraySerializer.getInstance();
            break;
        case -125:
            serializer = Object2DArraySerializer.getInstance();
            break;

        // Primitive arrays
        case 91:
            serializer = ByteArraySerializer.getInstance();
            break;
        case 92:
            serializer = CharArraySerializer.getInstance();
            break;
        case 94:
            serializer = FloatArraySerializer.getInstance();
            break;
        case 93:
            serializer = DoubleArraySerializer.getInstance();
            break;
        case 95:
            serializer = IntArraySerializer.getInstance();
            break;
        case 96:
            serializer = BooleanArraySerializer.getInstance();
            break;
        case 105:
            serializer = ShortArraySerializer.getInstance();
            break;
        case 104:
            serializer = LongArraySerializer.getInstance();
            break;

        // Primitive Wrappers
        case 64:
            serializer = ByteSerializer.getInstance();
            break;
        case 65:
            serializer = ShortSerializer.getInstance();
            break;
        case 69:
            serializer = DoubleSerializer.getInstance();
            break;
        case 66:
            serializer = CharacterSerializer.getInstance();
            break;
        case 68:
            serializer = FloatSerializer.getInstance();
            break;
        case 67:
            serializer = IntegerSerializer.getInstance();
            break;
        case 70:
            serializer = LongSerializer.getInstance();
            break;
        case 89:
            serializer = BooleanSerializer.getInstance();
            break;

        // Primitive Wrapper Arrays
        case 97:
            serializer = JLByteArraySerializer.getInstance();
            break;
        case 103:
            serializer = JLShortArraySerializer.getInstance();
            break;
        case 98:
            serializer = JLCharacterArraySerializer.getInstance();
            break;
        case 100:
            serializer = JLFloatArraySerializer.getInstance();
            break;
        case 107:
            serializer = JLIntegerArraySerializer.getInstance();
            break;
        case 99:
            serializer = JLDoubleArraySerializer.getInstance();
            break;
        case 101:
            serializer = JLBooleanArraySerializer.getInstance();
            break;
        case 102:
            serializer = JLLongArraySerializer.getInstance();
            break;

        // String Types
        case 106:
            serializer = StringArraySerializer.getInstance();
            break;
        case 112:
            serializer = StringSerializer.getInstance();
            break;

        // Corresponding java type collection
        case 71:
            serializer = ArrayListSerializer.getInstance();
            break;

        case 73:
            serializer = HashMapSerializer.getInstance();
            break;

        case 78:
            serializer = LinkedListSerializer.getInstance();
            break;

        case 79:
            serializer = LinkedHashMapSerializer.getInstance();
            break;

        case 84:
            serializer = HashtableSerializer.getInstance();
            break;

        case 72:
            serializer = VectorSerializer.getInstance();
            break;

        case 76:
            serializer = StackSerializer.getInstance();
            break;

        case 83:
            serializer = IdentityHashMapSerializer.getInstance();
            break;

        case 77:
            serializer = HashSetSerializer.getInstance();
            break;

        case 86:
            serializer = LinkedHashSetSerializer.getInstance();
            break;

        // Date and Calendar
        case 74:
            serializer = DateSerializer.getInstance();
            break;

        case 75:
            serializer = GregorianCalendarSerializer.getInstance();
            break;

        // BigInteger and BigDecimal
        case 80:
            serializer = BigIntegerSerializer.getInstance();
            break;

        case 81:
            serializer = BigDecimalSerializer.getInstance();
            break;

        // Util.Random
        case 108:
            serializer = RandomSerializer.getInstance();
            break;

        // Array of Util.Random
        case 109:
            serializer = RandomArraySerializer.getInstance();
            break;

        // Enum
        case 82:
            serializer = EnumSerializer.getInstance();
            break;

        // No match returns null; callers treat that as an ordinary value header.
        default:
            // no pre-built serializer for this tag
            break;
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, serializer, CLASS, "getPreBuiltSerializer(vTag)");
        }
        return serializer;
    }

    /**
     * Header reader for read_value(Class). A type-info kind of 0, meaning no repository id on the
     * wire, uses the expected class's id, and the expected class is kept when the wire id matches
     * it. The result is null, a cached object, a value finished here (prebuilt, Class or IDL), or
     * the marker for read_value to complete.
     */
    private Serializable fast_read_value_ludcl(Class expected, boolean holdStubOrTie) {
        Serializable ret = null;

        // The tag octet decides everything below, and get_offset() - 1 in the trace points back at
        // it.
        byte value_tag = read_octet();

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value_tag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value_ludcl(Class)1079");
        }

        // A fresh marker per call carries popLudcl, which tells the caller it must pop the LUDCL
        // stack after the body is read.
        PendingReadMarker marker = new PendingReadMarker();
        // When holdStubOrTie is set, tag octets 0 and 1 are rejected here with the same two
        // messages and minor codes as read_abstract_interface.
        if (holdStubOrTie && (value_tag == 0 || value_tag == 1)) {
            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
            String trace = "";
            for (int i = 0; i < 10; i++) {
                trace += stackTrace[i].toString() + "\n\t\t";
            }

            if (trace.contains("readObject")) {
                MARSHAL ex = new MARSHAL("Data inconsistent" + Integer.toHexString(value_tag) + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125879, CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex, CLASS, "fast_read_value_ludcl(Class):1107");
                throw ex;
            } else {
                // This is either IIOP or not java RMI over IIOP Stub -->IIOP style marshal exception.
                MARSHAL ex = new MARSHAL("Incompatibility between Stub and Tie 0x" + Integer.toHexString(value_tag) + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125878,
                        CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex, CLASS, "fast_read_value_ludcl(Class):1117");
                throw ex;
            }
        } else if (value_tag == 113) {
            return null; // we're finished...
        } else if (value_tag == -1) {
            // get the indirected value from the ValueCache
            return readIndirection();
        } else {
            // Every other tag takes the next index before anything else is read, and that index
            // becomes this value's slot.
            valueIndirection = ++valueIndirectionSequence; // read and set;

            // For this tag the class name follows as a wide string and is loaded with
            // streamClassLoader. The repository id is set to the fixed string the value handler
            // expects, and the marker defers the body read.
            if (value_tag == -127) {
                repositoryIDString = "MPO:2.0";
                String fqcn = read_wstring();
                try {
                    // popLudcl is set even when no loader is pushed, because a loader is pushed
                    // only if the LUDCL stack is empty.
                    marker.popLudcl = true;
                    if (null == peekLUDCL())
                        pushLUDCL(latestUserDefinedLoader(), false);
                    // A missing class is recorded and thrown at once as MARSHAL, unlike the later
                    // repository-id path, which defers the error.
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    return marker;
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    Trc.warn(cnfe, CLASS, "fast_read_value_ludcl(Class):1145");

                    // The marker never reaches read_value on this throw, so its pop is done here.
                    if (isJ9VM)
                        popLUDCL();
                    throw new MARSHAL(cnfe.getMessage());
                }
            } else if (value_tag == -128) {
                // No class is loaded for this tag; valueClass stays null for the value handler to
                // resolve.
                repositoryIDString = "SPO:2.0";

                valueClass = null; // delay creation of class until after
                // we have pushed loader
                return marker;
            } else { // pre-built serializer tags

                // Prebuilt tags are read to completion here and returned directly, without passing
                // through the addToValueCache call at the end of this method.
                Serializable ser = null;
                Serializer serializer = null;
                try {
                    serializer = getPreBuiltSerializer(value_tag);
                    if (serializer != null) {
                        // A serializer that needs a user loader gets one pushed only when the
                        // LUDCL stack is empty.
                        if (serializer.isludclPushrequired() && null == peekLUDCL())
                            pushLUDCL(latestUserDefinedLoader(), false);
                        // Enum values go through readFromClass; every other serializer uses read.
                        if (value_tag == 82) {
                            ser = (Serializable) ((EnumSerializer) serializer).readFromClass(encoderStream, null);
                        } else {
                            ser = (Serializable) serializer.read(encoderStream, null, null);
                        }
                        return ser;
                    }
                } catch (IOException e) {
                    // An IOException from a serializer becomes MARSHAL with minor 1229125875 and
                    // COMPLETED_NO.
                    MARSHAL me = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                } finally {
                    // The finally pops whenever the serializer asks for a push, on return and on
                    // exception alike.
                    if (serializer != null && serializer.isludclPushrequired())
                        popLUDCL();
                }

            }

        }
        // only get type info if we have not malformed value...
        byte typeInfo = read_octet();

        // Computed from the expected class and the partner's GIOP version. It serves both as the
        // repository id when the wire sends none and as the value compared with the wire id below.
        String decodedRepId = null; // used when local repid is not present
        if (expected != null)
            decodedRepId = RepositoryId.createForAnyType(expected, false, getPartnerMajor(), getPartnerMinor());

        // The previous chunking flag is kept before isChunked is set from the type-info bits, so
        // that the enclosing value's mode is still available.
        prevIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(typeInfo);

        // running codeBase
        String codeBase = null;
        // The codebase URL comes before the repository ids on the wire, so it must be read first,
        // either in full or as an indirection into codebaseList.
        if (RepositoryId.isCodeBasePresent(typeInfo)) {
            codeBase = read_codebase_URL();
        }

        // what is this value's true type ???
        if (value_tag == 48) {
            // Tag 48 reuses the last repository id and reads no id from the wire. Tag 118 reads
            // none either, because its value is a Class.
            repositoryIDString = previousRepositoryIDString;
        } else if (value_tag != 118) {
            // Kind 0 sends no id and takes the expected one, kind 2 sends one id, and kind 6 sends
            // a list of ids of which the first is used. Any other kind fails.
            switch (RepositoryId.getTypeInfo(typeInfo)) {
            // Without an expected class there is no way to name the type, so the read fails with
            // minor 1229125784.
            case 0:
                // use expected
                if (expected != null)
                    repositoryIDString = decodedRepId;
                else {
                    // no repid could be computed, so just throw an exception
                    int minorCode = 1229125784;
                    throw new MARSHAL("Missing repId in RMI valuetype encoding", minorCode, CompletionStatus.COMPLETED_NO);
                }
                break;

            case 2:
                repositoryIDString = read_repositoryId();
                break;

            case 6:
                repositoryIDString = read_repositoryIds();
                break;

            default:
                // UNEXPECTED !!
                int minorCode = 1229125785;
                throw new MARSHAL("Undefined type information value in value_tag", minorCode, CompletionStatus.COMPLETED_NO);

            }
        }
        // Tag 118 carries a Class object, which readClass reads in full; the class is then cached
        // at this value's index below.
        if (value_tag == 118) {
            ret = readClass(valueIndirection);
        } else {

            // On the J9 VM a repository id with the K-value prefix needs a user loader on the
            // LUDCL stack. The marker records that a pop is owed.
            if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                marker.popLudcl = true;
                if (null == peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(), false);
            }
            final RepositoryId repId = RepositoryId.get(repositoryIDString);
            // The expected class is the starting guess, and a branch below replaces it when
            // needed.
            valueClass = expected;
            boolean proxyFailed = false;
            // A proxy repository id is resolved from its supported interfaces through the sender's
            // codebase. A missing class sets proxyFailed, so the deferred class-error check below
            // does not throw.
            if (repId.isProxy()) {
                // it is an RMI/IIOP interface or abstract value, so we must fetch it via meta
                try {
                    // Other failures here, such as a missing sending context, leave valueClass
                    // null without setting proxyFailed.
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        proxyFailed = true;
                        classNotFound = (ClassNotFoundException) e;
                    }
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value_ludcl(Class):1259");

                    }
                }
            } else if (valueClass == null && repId.isIDLType()) {
                // no expected class and it is an IDL type: read it through its value factory
                readFactoryValue(valueIndirection, repositoryIDString, valueClass, codeBase);
            } else if (valueClass == null || !decodedRepId.equals(repositoryIDString)) {
                // Reached when there is no expected class or the wire id differs from the expected
                // one. When they match, the expected class is used without any lookup.
                try {
                    // Tag 48 takes the class remembered from the previous pending value instead of
                    // resolving the repository id.
                    if (value_tag == 48) {
                        valueClass = previousValueClass;
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value_ludcl(Class)1272");

                    } else {
                        // there is no expected or expected does not match
                        valueClass = repId.getClassFromType(valueClass, codeBase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                    }
                } catch (ClassNotFoundException e) {
                    // The class error is kept, not thrown; the IDL branch clears it, and the
                    // pending branch below turns it into MARSHAL.
                    classNotFound = e;
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value_ludcl(Class):1282");

                    }
                }
            }

            // IDLEntity classes are read here in full through readIDLValue, so they never reach
            // the value handler.
            if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {
                // It could be boxed value or objectbox.
                // read using helper - this is where we deal with boxed IDLENTITY's

                ret = (Serializable) readIDLValue(valueIndirection, repositoryIDString, valueClass, codeBase);
                classNotFound = null; // we must have managed if we got this far...
            } else {
                // Only values handed to the value handler update these fields, so tag 48 refers
                // back to the last such value.
                previousValueClass = valueClass;
                previousRepositoryIDString = repositoryIDString;

                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value_ludcl(Class)1296");

                }
                // A missing class that did not come from the proxy path ends the read here. The
                // loader is popped first because the marker will not reach read_value on this
                // throw.
                if (classNotFound != null && !proxyFailed) {
                    if (marker.popLudcl && isJ9VM)
                        popLUDCL();
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl(Class):1303");

                    MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + "ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                            CompletionStatus.COMPLETED_MAYBE);
                    me.initCause(classNotFound);
                    throw me;
                }

                // The marker hands the body read to read_value, with valueClass and
                // repositoryIDString already set.
                return marker;
            }
        }
        // Only readClass and IDL results reach this point, and they are cached at this value's
        // index.
        addToValueCache(ret);

        return (ret);
    }

    /**
     * Header reader with no expected class, used by read_value() and for string fields in
     * readAndSkipFields. Unlike the Class overload, it tests the null tag and the indirection tag
     * before the stub/tie check. Type-info kind 0 falls back to
     * RepositoryId.createForAnyType(null), and the class is always looked up from the repository
     * id.
     */
    private Serializable fast_read_value_ludcl(boolean holdStubOrTie) {
        Serializable ret = null;

        byte value_tag = read_octet();

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value_tag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value_ludcl1326");
        }

        // As in the Class overload, popLudcl on this marker tells read_value to pop the LUDCL
        // stack afterwards.
        PendingReadMarker marker = new PendingReadMarker();
        // Null and indirection tags take no index.
        if (value_tag == 113)
            return null; // we're finished...
        else if (value_tag == -1)
            // get the indirected value from the ValueCache
            return readIndirection();
        else if (holdStubOrTie && (value_tag == 0 || value_tag == 1)) {
            // if this is a stub, or a tie
            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
            String trace = "";
            for (int i = 0; i < 10; i++) {
                trace += stackTrace[i].toString() + "\n\t\t";
            }

            if (trace.contains("readObject")) {
                MARSHAL ex = new MARSHAL("Data inconsistent" + Integer.toHexString(value_tag) + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125879, CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex, CLASS, "fast_read_value_ludcl:1362");
                throw ex;
            } else {
                // This is either IIOP or not java RMI over IIOP Stub -->IIOP style marshal exception.
                MARSHAL ex = new MARSHAL("Incompatibility between Stub and Tie 0x" + Integer.toHexString(value_tag) + " at offset 0x" + Integer.toHexString(get_offset() - 1), 1229125878,
                        CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex, CLASS, "fast_read_value_ludcl:1372");
                throw ex;
            }
        } else {
            // The next index is taken before the body is read, as in the other header readers.
            valueIndirection = ++valueIndirectionSequence; // read and set;

            if (value_tag == -127) {
                repositoryIDString = "MPO:2.0";
                String fqcn = read_wstring();
                try {
                    marker.popLudcl = true;
                    if (null == peekLUDCL())
                        pushLUDCL(latestUserDefinedLoader(), false);
                    // A missing class here throws at once, after popping the loader on the J9 VM.
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    return marker;
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    Trc.warn(cnfe, CLASS, "fast_read_value_ludcl:1393");
                    // The marker never reaches read_value on this throw, so its pop is done here.
                    if (isJ9VM)
                        popLUDCL();
                    throw new MARSHAL(cnfe.getMessage());
                }
            } else if (value_tag == -128) {
                repositoryIDString = "SPO:2.0";
                valueClass = null; // delay creation of class until after
                // we have pushed loader
                return marker;
            } else { // pre-built serializer tags
                // Prebuilt serializer values are finished and returned here without going through
                // the caching at the end of the method.
                Serializable ser = null;
                Serializer serializer = null;
                try {
                    serializer = getPreBuiltSerializer(value_tag);
                    if (serializer != null) {

                        if (serializer.isludclPushrequired() && null == peekLUDCL())
                            pushLUDCL(latestUserDefinedLoader(), false);
                        if (value_tag == 82) {
                            ser = (Serializable) ((EnumSerializer) serializer).readFromClass(encoderStream, null);
                        } else {
                            ser = (Serializable) serializer.read(encoderStream, null, null);
                        }
                        return ser;
                    }
                } catch (IOException e) {
                    MARSHAL me = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                } finally {
                    if (serializer != null && serializer.isludclPushrequired())
                        popLUDCL();
                }
            }

            // only get type info if we have not malformed value...
            byte typeInfo = read_octet();

            // The enclosing chunk mode is saved before this value's own mode is set.
            prevIsChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(typeInfo);

            String codeBase = null;
            if (RepositoryId.isCodeBasePresent(typeInfo)) {
                codeBase = read_codebase_URL();
            }
            // what is this value's true type ???
            if (value_tag == 48) {
                repositoryIDString = previousRepositoryIDString;
            } else if (value_tag != 118) {
                switch (RepositoryId.getTypeInfo(typeInfo)) {
                case 0:
                    // With no id on the wire and no expected class, a generic id from
                    // RepositoryId.createForAnyType(null) is used.
                    repositoryIDString = RepositoryId.createForAnyType(null);
                    break;

                case 2:
                    repositoryIDString = read_repositoryId();
                    break;

                case 6:
                    repositoryIDString = read_repositoryIds();
                    break;

                default:
                    // UNEXPECTED !!
                    int minorCode = 1229125789;
                    throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(typeInfo), minorCode, CompletionStatus.COMPLETED_NO);
                }
            }
            if (value_tag == 118) {
                ret = readClass(valueIndirection);
            } else {
                // The same K-value loader rule as in the Class overload, and the marker again
                // records the pop.
                if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                    marker.popLudcl = true;
                    if (null == peekLUDCL())
                        pushLUDCL(latestUserDefinedLoader(), false);
                }

                final RepositoryId repId = RepositoryId.get(repositoryIDString);
                boolean proxyFailed = false;
                // Proxy ids are loaded through the sender's codebase. A ClassNotFoundException
                // sets proxyFailed, which suppresses the deferred class-error throw below.
                if (repId.isProxy()) {
                    // if this is an RMI/IIOP interface or an abstract value

                    try {
                        valueClass = loadProxyClass(repositoryIDString);
                    } catch (Exception e) {
                        Trc.warn(e, CLASS, "fast_read_value_ludcl:1481");
                        valueClass = null;
                        if (e instanceof ClassNotFoundException) {
                            proxyFailed = true;
                            classNotFound = (ClassNotFoundException) e;
                        }
                    }
                } else {
                    try {
                        if (value_tag == 48) {
                            valueClass = previousValueClass;
                            if (Trc.enabled())
                                Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value_ludcl1493");

                        } else {
                            // The class is looked up from the repository id, the codebase and
                            // streamClassLoader.
                            valueClass = repId.getClassFromType(codeBase, streamClassLoader);
                        }
                    } catch (ClassNotFoundException e) {
                        valueClass = null;
                        classNotFound = e;
                        Trc.warn(e, CLASS, "fast_read_value_ludcl:1502");
                    }
                }

                // && binds before ||, so this reads as (IDLEntity class) or (IDL repository id).
                // An IDL id goes to readIDLValue even when no class was found, and readIDLValue
                // then uses a helper found by id.
                if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass) || repId.isIDLType()) {
                    // It could be boxed value or objectbox.
                    // read using helper - this is where we deal with boxed IDLENTITY's
                    ret = (Serializable) readIDLValue(valueIndirection, repositoryIDString, valueClass, codeBase);
                    classNotFound = null; // we must have managed if we got this far...
                } else {
                    // Remembered for a later tag-48 value.
                    previousValueClass = valueClass;
                    previousRepositoryIDString = repositoryIDString;

                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value_ludcl1515");
                    }

                    // A missing class that did not come from the proxy path fails here with
                    // COMPLETED_MAYBE, after the loader pop the marker would otherwise have
                    // caused.
                    if (classNotFound != null && !proxyFailed) {
                        if (marker.popLudcl && isJ9VM)
                            popLUDCL();
                        Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl:1522");
                        MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + "ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                                CompletionStatus.COMPLETED_MAYBE);
                        me.initCause(classNotFound);
                        throw me;
                    }

                    // The value handler in read_value reads the body.
                    return marker;
                }
            }
        }

        // Only Class values and IDL values reach this point, and both are cached here.
        addToValueCache(ret);

        return (ret);
    }

    @Override
    public Serializable fast_read_value() {
        // Header reader that does not manage the LUDCL stack and does not check for stub/tie tags.
        // It returns the shared PENDING_READ instead of a marker and is used by fast_readAnyOpt
        // and fast_read_abstract_interface, so the caller must complete pending reads.
        Serializable ret = null;

        byte value_tag = read_octet();

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value_tag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value1551");
        }

        // Null and indirection tags take no index.
        if (value_tag == 113)
            return null; // we're finished...
        else if (value_tag == -1)
            // get the indirected value from the ValueCache
            return readIndirection();
        else {
            // Any other tag takes the next index first.
            valueIndirection = ++valueIndirectionSequence; // read and set;
            if (value_tag == -127) {
                repositoryIDString = "MPO:2.0";
                String fqcn = read_wstring();
                try {
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    // The shared PENDING_READ carries no loader information, because this reader
                    // pushes no loader.
                    return PENDING_READ;
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    Trc.warn(cnfe, CLASS, "fast_read_value:1572");
                    throw new MARSHAL(cnfe.getMessage());
                }
            } else if (value_tag == -128) {
                repositoryIDString = "SPO:2.0";
                valueClass = null; // delay creation of class until after
                // we have pushed loader
                return PENDING_READ;
            } else { // pre-built serializer tags
                try {
                    // Prebuilt tags are decoded here and returned, as in the other readers.
                    Serializer serializer = getPreBuiltSerializer(value_tag);
                    if (serializer != null) {
                        Serializable ser;
                        if (value_tag == 82) {
                            ser = (Serializable) ((EnumSerializer) serializer).readFromClass(encoderStream, null);
                        } else {
                            ser = (Serializable) serializer.read(encoderStream, null, null);
                        }
                        return ser;
                    }
                } catch (IOException e) {
                    MARSHAL me = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
            }

            // only get type info if we have not malformed value...
            byte typeInfo = read_octet();

            // The enclosing chunk mode is saved before this value's own mode is set.
            prevIsChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(typeInfo);

            String codeBase = null;
            if (RepositoryId.isCodeBasePresent(typeInfo)) {
                codeBase = read_codebase_URL();
            }
            // what is this value's true type ???
            if (value_tag == 48) {
                repositoryIDString = previousRepositoryIDString;
            } else if (value_tag != 118) {
                switch (RepositoryId.getTypeInfo(typeInfo)) {
                case 0:
                    // With no id on the wire a generic id is used, since no expected class exists
                    // here.
                    repositoryIDString = RepositoryId.createForAnyType(null);
                    break;

                case 2:
                    repositoryIDString = read_repositoryId();
                    break;

                case 6:
                    repositoryIDString = read_repositoryIds();
                    break;

                default:
                    // UNEXPECTED !!
                    int minorCode = 1229125789;
                    throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(typeInfo), minorCode, CompletionStatus.COMPLETED_NO);
                }
            }
            if (value_tag == 118) {
                ret = readClass(valueIndirection);
            } else {
                final RepositoryId repId = RepositoryId.get(repositoryIDString);
                boolean proxyFailed = false;
                // Proxy ids are resolved through the sender's codebase, and a missing class sets
                // proxyFailed.
                if (repId.isProxy()) {
                    try {
                        valueClass = loadProxyClass(repositoryIDString);
                    } catch (Exception e) {
                        Trc.warn(e, CLASS, "fast_read_value:1644");
                        valueClass = null;
                        if (e instanceof ClassNotFoundException) {
                            proxyFailed = true;
                            classNotFound = (ClassNotFoundException) e;
                        }
                    }
                } else {
                    try {
                        if (value_tag == 48) {
                            valueClass = previousValueClass;
                            if (Trc.enabled()) {
                                Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value1656");
                            }
                        } else {
                            valueClass = repId.getClassFromType(codeBase, streamClassLoader);
                        }

                    } catch (ClassNotFoundException e) {
                        valueClass = null;
                        classNotFound = e;
                        Trc.warn(e, CLASS, "fast_read_value:1675");
                    }
                }
                // The same precedence as in the boolean overload: an IDL repository id alone is
                // enough to go to readIDLValue.
                if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass) || repId.isIDLType()) {
                    // It could be boxed value or objectbox.
                    // read using helper - this is where we deal with boxed IDLENTITY's
                    ret = (Serializable) readIDLValue(valueIndirection, repositoryIDString, valueClass, codeBase);
                    classNotFound = null; // we must have managed if we got this far...
                } else {

                    previousValueClass = valueClass;
                    previousRepositoryIDString = repositoryIDString;

                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value1689");

                    }

                    // A deferred class error ends the read with COMPLETED_MAYBE; here there is no
                    // loader to pop.
                    if (classNotFound != null && !proxyFailed) {
                        Trc.ffdc(classNotFound, CLASS, "fast_read_value:1693");
                        MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + "ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                                CompletionStatus.COMPLETED_MAYBE);
                        me.initCause(classNotFound);
                        throw me;
                    }

                    // The caller must finish the body read for this index.
                    return PENDING_READ;
                }
            }
        }

        // Only Class values and IDL values are cached here.
        addToValueCache(ret);

        return (ret);
    }

    /**
     * Stores at the index of the value whose header was read last, so any caller that reads nested
     * values must restore valueIndirection before calling it.
     */
    @Override
    public void addToValueCache(Object pojo) {
        addToValueCache(valueIndirection, pojo);
    }

    @Override
    public void addToValueCache(int indirect, Object pojo) {
        // null is never stored, so a null value leaves its slot as it was.
        if (null != pojo) {
            int length = valueCacheList.size();
            // An index below the size replaces what is there, usually the PENDING_READ placeholder
            // or an earlier entry for the same index.
            if (indirect < length) {
                valueCacheList.set(indirect, pojo);
            } else if (indirect == length) {
                // An index equal to the size appends the value.
                valueCacheList.add(pojo);
            } else {
                // An index past the end pads the gap with PENDING_READ. Example: size 2 and index
                // 5 add placeholders at 2, 3 and 4, then the value at 5.
                for (int i = 0; i < indirect - length; i++) {
                    valueCacheList.add(PENDING_READ);
                }
                valueCacheList.add(pojo);
            }

            if (Trc.enabled()) {
                final String clzName = pojo.getClass().getName();

                String strMsg;
                // The trace tells a replacement apart from a new entry by comparing with the size
                // taken before the change.
                if (indirect < length)
                    strMsg = " Resetting value of clz --> " + clzName;
                else
                    strMsg = " adding value of clz --> " + clzName;

                Trc.info(Trc.FINEST, strMsg + " at location " + Integer.toHexString(indirect), CLASS, "addToValueCache1744");

            }
        }
    }

    /**
     * Lets collaborators read the current value's index, for example to save and restore it around
     * nested reads.
     */
    @Override
    public int getValueIndirection() {
        return valueIndirection;
    }

    /**
     * Lets collaborators restore an index after nested reads have advanced it.
     */
    @Override
    public void setValueIndirection(int value) {
        valueIndirection = value;
    }

    /**
     * A hook with an empty body in this class.
     */
    @Override
    public void post_fast_read_value(boolean loadKValue) {
    }

    /**
     * A second hook that is also empty here.
     */
    @Override
    public void post_fast_read_value2(boolean loadKValue) {
    }

    /**
     * With no class, an object reference is built untyped.
     */
    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }

    @Override
    public Object fast_read_abstract_interface(Class cls) {
        Object ret = null;

        // The discriminator is read as a boolean, so any non-zero octet means an object reference.
        // read_abstract_interface, in contrast, rejects values other than 0 and 1.
        boolean isObject = read_boolean();
        if (isObject)
            ret = read_Object(cls);
        else
            ret = fast_read_value();

        return ret;
    }

    /**
     * <p>
     * Reads a value, using the expected class when the stream carries no type information.
     * </p>
     */
    @Override
    public Serializable fast_read_value(Class expected) {
        // Like fast_read_value() but uses the expected class: kind 0 takes its repository id, and
        // the expected class is kept when the wire id matches. It pushes no loader and returns
        // PENDING_READ for bodies the caller must finish.
        Serializable ret;

        byte value_tag = read_octet();

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value_tag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value1823");
        }

        if (value_tag == 113)
            return null; // we're finished...
        else if (value_tag == -1)
            // get the indirected value from the ValueCache
            return readIndirection();
        else {
            // Null and indirection tags return before this point, so only real values take an
            // index.
            valueIndirection = ++valueIndirectionSequence; // read and set;
            if (value_tag == -127) {
                repositoryIDString = "MPO:2.0";
                String fqcn = read_wstring();
                try {
                    this.valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    return PENDING_READ;
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    Trc.warn(cnfe, CLASS, "fast_read_value:1844");
                    throw new MARSHAL(cnfe.getMessage());
                }
            } else if (value_tag == -128) {
                repositoryIDString = "SPO:2.0";
                valueClass = null; // delay creation of class until after
                // we have pushed loader
                return PENDING_READ;
            } else { // pre-built serializer tags
                try {
                    Serializer serializer = getPreBuiltSerializer(value_tag);
                    if (serializer != null) {
                        Serializable ser;
                        if (value_tag == 82) {
                            ser = (Serializable) ((EnumSerializer) serializer).readFromClass(encoderStream, null);
                        } else {
                            ser = (Serializable) serializer.read(encoderStream, null, null);
                        }
                        return ser;
                    }
                } catch (IOException e) {
                    MARSHAL me = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
            }

            // only get type info if we have not malformed value...
            byte typeInfo = read_octet();
            // Built only when there is an expected class. The comparison below runs only when
            // valueClass is non-null, and valueClass then equals expected, so this is never null
            // when it is used.
            String decodedRepId = null;
            if (expected != null) {
                decodedRepId = RepositoryId.createForAnyType(expected, false, getPartnerMajor(), getPartnerMinor());
            }

            prevIsChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(typeInfo);

            String codeBase = null;
            if (RepositoryId.isCodeBasePresent(typeInfo)) {
                codeBase = read_codebase_URL();
            }
            // what is this value's true type ???
            if (value_tag == 48) {
                repositoryIDString = previousRepositoryIDString;
            } else if (value_tag != 118) {

                switch (RepositoryId.getTypeInfo(typeInfo)) {
                case 0:
                    // use expected
                    if (expected != null)
                        repositoryIDString = decodedRepId;
                    else {
                        // no repid could be computed, so just throw an exception
                        int minorCode = 1229125784;
                        throw new MARSHAL("Missing repId in RMI valuetype encoding", minorCode, CompletionStatus.COMPLETED_NO);
                    }
                    break;

                case 2:
                    repositoryIDString = read_repositoryId();
                    break;

                case 6:
                    repositoryIDString = read_repositoryIds();
                    break;

                default:
                    // UNEXPECTED !!
                    int minorCode = 1229125785;
                    throw new MARSHAL("Undefined type information value in value_tag", minorCode, CompletionStatus.COMPLETED_NO);
                }
            }

            if (value_tag == 118) {
                ret = readClass(valueIndirection);
            } else {

                final RepositoryId repId = RepositoryId.get(repositoryIDString);
                // The expected class is the default, and the branches below replace it when the
                // wire says otherwise.
                valueClass = expected;
                boolean proxyFailed = false;
                if (repId.isProxy()) {
                    // it is an RMI/IIOP interface or abstract value, so we must fetch it via meta
                    try {
                        valueClass = loadProxyClass(repositoryIDString);
                    } catch (Exception e) {
                        valueClass = null;
                        if (e instanceof ClassNotFoundException) {
                            proxyFailed = true;
                            classNotFound = (ClassNotFoundException) e;
                        }
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST, e, CLASS, "fast_read_value:1944");
                    }
                } else if (valueClass == null && repId.isIDLType()) {
                    // no expected class and it is an IDL type: read it through its value factory
                    readFactoryValue(valueIndirection, repositoryIDString, valueClass, codeBase);
                } else if (valueClass == null || !decodedRepId.equals(repositoryIDString)) {
                    // Reached when there is no expected class or the wire id differs from it. Tag
                    // 48 reuses the previous class, and any other tag is looked up with the
                    // partner version.
                    try {
                        if (value_tag == 48) {
                            valueClass = previousValueClass;
                            if (Trc.enabled())
                                Trc.info(Trc.FINEST, "using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value1957");

                        } else {
                            // there is no expected or expected does not match
                            valueClass = repId.getClassFromType(valueClass, codeBase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                        }

                    } catch (ClassNotFoundException e) {
                        classNotFound = e;
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST, e, CLASS, "fast_read_value:1980");
                    }
                }
                // IDLEntity classes are read here in full and their deferred class error is
                // cleared.
                if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {
                    ret = (Serializable) readIDLValue(valueIndirection, repositoryIDString, valueClass, codeBase);
                    classNotFound = null; // we must have managed if we got this far...
                } else {
                    previousValueClass = valueClass;
                    previousRepositoryIDString = repositoryIDString;

                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value1995");
                    }
                    if (classNotFound != null && !proxyFailed) {
                        Trc.ffdc(classNotFound, CLASS, "fast_read_value:1999");

                        MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + "ClassNotFoundException " + classNotFound.getMessage(), 1229125786,
                                CompletionStatus.COMPLETED_MAYBE);
                        me.initCause(classNotFound);
                        throw me;
                    }

                    // The caller finishes the body for this index.
                    return PENDING_READ;
                }
            }
        }

        addToValueCache(ret);

        return (ret);
    }

    /**
     * <p>
     * Reads a value of the given class.
     * </p>
     */
    @Override
    public Serializable read_value(Class cl) {
        // Typed form of read_value. The header is read against cl, a pending body is read by the
        // value handler, and a result that is not assignable to cl is only traced, never rejected.
        Serializable ret = null;

        String methodName = "read_value";
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, cl, CLASS, methodName + ":2018");
        }
        try {
            // The counter goes up before the header read, because the header read can borrow the
            // handler itself through loadProxyClass; the handler then stays shared until the outer
            // finally.
            readValueCounter++;
            // holdStubOrTie true makes stub and tie tag octets fail here instead of being read as
            // values.
            ret = fast_read_value_ludcl(cl, true);
            if (ret != null && ret.getClass() == PendingReadMarker.class) {

                // Taken from the marker so the inner finally pops only when the header pushed a
                // loader.
                boolean popLudclOuter = ((PendingReadMarker) ret).popLudcl;
                try {

                    // save some member data as start of read_value will wipe
                    // it if it contains valuetype
                    int saveValueIndirection = valueIndirection;

                    // The handler may already be held by an outer read or by loadProxyClass during
                    // the header read.
                    if (valueHandler == null) {
                        valueHandler = ValueHandlerPool.getValueHandler();
                    }
                    // After the handler returns, the saved index is restored and the result cached
                    // at it, exactly as in read_value().
                    try {
                        ret = valueHandler.readValue(encoderStream, valueIndirection, valueClass, repositoryIDString, null);

                    } catch (CancelRequestException  cre) {
                        throw cre;
                    } catch (NO_IMPLEMENT e) {
                        Trc.ffdc(e, CLASS, "read_value:2046");
                        if (classNotFound != null) {
                            e.initCause(classNotFound);
                            classNotFound = null; // clear it
                        }
                        throw e;
                    } catch (Exception e) {
                        Trc.ffdc(e, CLASS, "read_value:2053");

                        MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125786, CompletionStatus.COMPLETED_NO);
                        me.initCause(e);
                        throw me;
                    } catch (OutOfMemoryError e) {
                        Trc.ffdc(e.toString(), CLASS, "read_value:2061");
                        NO_MEMORY me = new NO_MEMORY("Unable to read value from underlying bridge : " + e.getMessage(), 1229126018, CompletionStatus.COMPLETED_NO);
                        me.initCause(e);
                        throw me;
                    } catch (Error e) {
                        Trc.ffdc(e.toString(), CLASS, "read_value:2069");

                        MARSHAL me = new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125787, CompletionStatus.COMPLETED_NO);
                        me.initCause(e);
                        throw me;
                    }
                    // restore some member data
                    valueIndirection = saveValueIndirection;

                    // the value has been completely read, so cache it
                    addToValueCache(ret);
                } finally {
                    if (popLudclOuter && isJ9VM)
                        popLUDCL();
                }

            }
        } finally {
            // Balances the increment at the start on every path, including a failed header read.
            readValueCounter--;
            if (0 == readValueCounter && null != valueHandler) {
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
        }

        /*
         * Check that the instance returned is assignable to the type we passed in We might return null here
         */
        if (ret != null && cl != null && !cl.isAssignableFrom(ret.getClass())) {
            // A type mismatch is only recorded; ret is still returned, with the class loaders of
            // both sides in the message.
            Trc.ffdc("returning " + ret.getClass().getName() + ", CL:" + ret.getClass().getClassLoader()
                    + " is not assignable to:" + cl.getName() + ", CL:" + cl.getClassLoader(), CLASS, "read_value:2104");
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, ret == null ? null : ret.getClass().getName(), CLASS, methodName + ":2110");

        }

        return ret;
    }

    /**
     * <p>
     * Reads a boxed value using the given helper, or the helper matching the repository id on the wire.
     * </p>
     */
    @Override
    public Serializable read_value(BoxedValueHelper factory) {
        // Reads a boxed value with the given helper. Only the null, indirection and prebuilt tags
        // are handled specially; every other tag is followed by the type-info octet. The helper is
        // replaced when the wire names another repository id.
        Serializable vt = null;
        String methodName = "read_value(BoxedValueHelper factory)";
        byte value_tag = read_octet();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value_tag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, methodName + "2118");
        }

        // A null value returns before any index is taken.
        if (value_tag == 113)
            return null;
        if (value_tag == -1)
            return readIndirection();
        else {
            // Real values take the next index before the body is read.
            valueIndirection = ++valueIndirectionSequence; // read and update valueIndirection
            try {
                // A prebuilt tag is decoded directly and the helper is not used.
                Serializer serializer = getPreBuiltSerializer(value_tag);
                if (serializer != null) {
                    Serializable ser;
                    if (value_tag == 82) {
                        ser = (Serializable) ((EnumSerializer) serializer).readFromClass(encoderStream, null);
                    } else {
                        ser = (Serializable) serializer.read(encoderStream, null, null);
                    }
                    return ser;
                }
            } catch (IOException e) {
                MARSHAL me = new MARSHAL(1229125875, CompletionStatus.COMPLETED_NO);
                me.initCause(e);
                throw me;
            }
        }

        // Unlike the other readers, this one does not save prevIsChunked before it sets isChunked.
        byte typeInfo = read_octet();
        isChunked = RepositoryId.isChunkedEncoding(typeInfo);
        String codeBase = null;
        if (RepositoryId.isCodeBasePresent(typeInfo)) {
            codeBase = read_codebase_URL();
        }

        // Kind 0 keeps the given helper. Kinds 2 and 6 check the wire id against the helper's
        // get_id().
        switch (RepositoryId.getTypeInfo(typeInfo)) {
        // what is this value's true type ???

        case 0:
            break; // expected

        case 2:
            String repositoryIDString = read_repositoryId();
            // When the ids differ, a helper is looked up from the wire id and codebase, with no
            // class.
            if (!repositoryIDString.equals(factory.get_id()))
                // we are back at the drawing board
                factory = Utility.getHelper(null, codeBase, repositoryIDString);
            break;

        case 6:
            repositoryIDString = read_repositoryIds();
            if (!repositoryIDString.equals(factory.get_id()))
                // we are back at the drawing board
                factory = Utility.getHelper(null, codeBase, repositoryIDString);
            break;

        default:

            // UNEXPECTED !!
            int minorCode = 1229125788;
            throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(typeInfo), minorCode, CompletionStatus.COMPLETED_NO);
        }

        {
            // The helper reads the body, and its result is stored at the current valueIndirection.
            vt = factory.read_value(encoderStream);

            // cache the value read by the helper
            addToValueCache(vt);
        }

        return vt;
    }

    /**
     * <p>
     * Reads the state of the given value instance from the stream.
     * </p>
     */
    @Override
    public Serializable read_value(Serializable value) {
        // No tag is read here. The value is cached first, at the index set by the last header read
        // such as readValueTagOrIndirection, so references inside its own state resolve back to
        // it.
        addToValueCache(value);
        // Only StreamableValue and CustomValue instances are filled. Any other object is returned
        // unchanged, with no bytes read.
        if (value instanceof StreamableValue) {
            ((StreamableValue) value)._read(encoderStream);

        } else if (value instanceof CustomValue) {
            ((CustomValue) value).unmarshal(this);
        }

        return value;
    }

    /**
     * <p>
     * Reads a value, using the given repository id when the stream carries no type information.
     * </p>
     */
    @Override
    public Serializable read_value(String repositoryIDString) {
        // Reads a value whose type the caller names by repository id. The given id is used only
        // when the wire sends none (kind 0), and the body is always read through the value factory
        // for the resolved id.
        Serializable vt;

        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, repositoryIDString, CLASS, "read_value2213");
        }

        byte value_tag = read_octet();

        // determine if we are looking at something other than
        // a serializable

        if (value_tag == 113) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, repositoryIDString, CLASS, "read_value2217");
            }
            return null;
        }

        if (value_tag == -1) {
            vt = readIndirection();
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, repositoryIDString, CLASS, "read_value2224");
            }

            return vt;
        }

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value_tag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "read_value2229");
        }

        // The type-info octet is read before the index is taken; the order does not matter because
        // neither step reads the other's data.
        byte typeInfo = read_octet();

        // Takes this value's index, as the other readers do.
        valueIndirection = ++valueIndirectionSequence; // read and set;

        String repositoryId = null;

        isChunked = RepositoryId.isChunkedEncoding(typeInfo);
        // running codeBase
        String codeBase = null;
        if (RepositoryId.isCodeBasePresent(typeInfo)) {
            codeBase = read_codebase_URL();
        }

        // what is this values true type ???

        if (value_tag == 48) {
            repositoryId = previousRepositoryIDString;
        } else if (value_tag != 118) {
            switch (RepositoryId.getTypeInfo(typeInfo)) {
            case 0:
                // Type-info kind 0: the caller's id stands in for the missing one.
                repositoryId = repositoryIDString;
                break;

            case 2:
                repositoryId = read_repositoryId();
                break;

            case 6:
                repositoryId = read_repositoryIds();
                break;

            default:
                // Unexpected
                int minorCode = 1229125781;
                throw new MARSHAL("Undefined type information value in value_tag0x" + Integer.toHexString(typeInfo), minorCode, CompletionStatus.COMPLETED_NO);
            }
        }

        // Recorded so a later tag-48 value can reuse this id.
        previousRepositoryIDString = repositoryId;

        // readFactoryValue restores valueIndirection to this value's index after the factory has
        // read any nested values.
        vt = (Serializable) readFactoryValue(valueIndirection, repositoryId, null, codeBase);
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, repositoryIDString, CLASS, "read_value2267");

        }
        return vt;
    }

    /**
     * CDR string bytes: a 4-byte length that counts the trailing NUL. Example: length 6 gives 5
     * data bytes, then the NUL octet is consumed. A length of 0 gives the empty array with nothing
     * more read.
     */
    public final byte[] readBytesForStringInCDR() {
        int len = read_long();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read string length " + Integer.toHexString(len) + " index_hex " + Integer.toHexString(get_offset() - 4), CLASS, "readBytesForStringInCDR2275");
        }

        if (len == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        // The NUL is counted in the length but not kept, so one byte less is read into the array.
        len--; // Don't bother storing the trailing NULL
        byte[] ret = readOctets(len);

        // Consumes the NUL so the next read starts after the string.
        read_octet(); // eat the null
        return ret;
    }

    /**
     * Reads the given number of octets, growing the result only as the data actually arrives.
     */
    private byte[] readOctets(int len) {
        // A negative length is rejected before allocation, with the offset in the message.
        if (len < 0) {
            throw new MARSHAL("Invalid length " + len + " at offset 0x" + Integer.toHexString(get_offset()), 1229125879, CompletionStatus.COMPLETED_NO);
        }
        // The buffer grows in 8192-byte steps as data really arrives, so a large declared length
        // does not allocate its full size before any data is present.
        final int step = 8192;
        // The first allocation is at most one step.
        byte[] data = new byte[Math.min(len, step)];
        int read = 0;
        while (read < len) {
            int n = Math.min(len - read, step);
            // Example for len 20000: 8192, then 16384 after the second step, then min(20000,
            // max(20000, 32768)) = 20000. Capacity always stays at or below len.
            if (read + n > data.length) {
                data = Arrays.copyOf(data, Math.min(len, Math.max(read + n, data.length * 2)));
            }
            // If the stream runs out, this read fails before the array can grow any further.
            read_octet_array(data, read, n);
            read += n;
        }
        return data;
    }

    /**
     * The same growth rule for wide-string char buffers: double, but never below required and
     * never above len. Example: length 4096, required 4097 and len 10000 give 8192.
     */
    private static char[] growChars(char[] data, int required, int len) {
        if (required <= data.length) {
            return data;
        }
        return Arrays.copyOf(data, Math.min(len, Math.max(required, data.length * 2)));
    }

    /**
     * The varint counterpart of readBytesForStringInCDR. With allowNull set, a length of -1
     * returns null, which callers read as an indirection marker.
     */
    public final byte[] readBytesForString(boolean allowNull) {
        int len = read_longInVarint();
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read string length " + Integer.toHexString(len) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "readBytesForString2304");
        }

        // Without allowNull, -1 falls through, becomes -2 below, and readOctets rejects it.
        if (allowNull && len == -1) {
            return null;
        }
        if (len == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        len--; // Don't bother storing the trailing NULL
        byte[] ret = readOctets(len);
        read_octet(); // eat the null
        return ret;
    }

    /**
     * Same layout as readBytesForString, but lengths above 128000 are refused before anything is
     * allocated. Example: a declared length of 200000 fails at once with minor 1229125879.
     */
    public final byte[] readClassName(boolean allowNull) {
        int len = read_longInVarint();
        // The limit is tested before the -1 check, which is fine because -1 is below it.
        if (len > 128000) {
            MARSHAL me = new MARSHAL("Trying to allocate byte array with length = " + len, 1229125879, CompletionStatus.COMPLETED_NO);
            Trc.ffdc(me, CLASS, "readClassName:2344");
            throw me;
        }
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read string length " + Integer.toHexString(len) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "readClassName2349");
        }

        if (allowNull && len == -1) {
            return null;
        }
        if (len == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        len--; // Don't bother storing the trailing NULL
        byte[] ret = readOctets(len);
        read_octet(); // eat the null
        return ret;
    }

    /**
     * A tag-118 value is a Class read by Utility.readClassValue. The index is restored afterwards
     * because that read can read nested values and advance it.
     */
    private Class readClass(int indirect) {
        // The stream is passed directly, so the read continues at the current position.
        Class cls = Utility.readClassValue(encoderStream);
        valueIndirection = indirect;
        return cls;
    }

    /**
     * Reads a value through the value factory for the given repository id.
     * 
     * @param indirect the value indirection
     * @param repositoryId the repository identifier
     * @param cls the value class, or null
     * @param codeBase the codebase string
     * @return the unmarshaled object
     */
    private Object readFactoryValue(int indirect, String repositoryId, Class cls, String codeBase) {
        // The factory is chosen by class, codebase and repository id, and it reads the value body
        // from encoderStream.
        Serializable value = Utility.getFactory(cls, codeBase, orb, repositoryId).read_value(encoderStream);
        // Restores the index that nested values inside the factory read may have advanced.
        valueIndirection = indirect;
        return value;
    }

    /**
     * The parameter list used to look up the static read(InputStream) method on generated Helper
     * classes.
     */
    private static final Class[] argTypes = { InputStream.class };

    /**
     * Declared even though writeObject below refuses Java serialization of the reader.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Reads a boxed IDL entity through its generated Helper class, found by appending "Helper" to
     * the class name and loaded with the entity's own class loader. cls must not be null, which
     * readIDLValue guarantees because it calls this only for a non-null class.
     */
    private Object readBoxedIDLEntity(final Class cls, final String codeBase) {
        try {
            ClassLoader cl = cls == null ? null : cls.getClassLoader();
            final Class helperClass = Utility.loadClassForClass(cls.getName() + "Helper", codeBase, cl, cls, cl);
            final Object args[] = { encoderStream }; // the input stream to read from
            // The reflective method lookup runs in a privileged block, and a NoSuchMethodException
            // thrown there comes back as PrivilegedActionException.
            Method m = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod("read", argTypes);
                }
            });
            // invoke the helper's static read method
            return m.invoke(null, args);
        } catch (ClassNotFoundException cnfe) {
            // Each failure kind becomes MARSHAL with its own minor code (1229125790 to 1229125793)
            // and keeps the original as the cause.
            Trc.ffdc(cnfe, CLASS, "readBoxedIDLEntity:2427");
            MARSHAL me = new MARSHAL(cnfe.getMessage(), 1229125790, CompletionStatus.COMPLETED_NO);
            me.initCause(cnfe);
            throw me;
        } catch (PrivilegedActionException pae) {
            Exception e = pae.getException();
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2435");
            MARSHAL me = new MARSHAL(e.getMessage(), 1229125791, CompletionStatus.COMPLETED_NO);
            me.initCause(e);
            throw me;
        } catch (IllegalAccessException iae) {
            Trc.ffdc(iae, CLASS, "readBoxedIDLEntity:2442");

            MARSHAL me = new MARSHAL(iae.getMessage(), 1229125792, CompletionStatus.COMPLETED_NO);
            me.initCause(iae);
            throw me;
        } catch (InvocationTargetException ite) {
            // The exception thrown by Helper.read itself is unwrapped from the
            // InvocationTargetException.
            final Throwable ex = ite.getTargetException();
            // ThreadDeath is rethrown as it is. Other exceptions are logged as ffdc, and other
            // errors are logged as warnings; all of them are then wrapped.
            if (ex instanceof ThreadDeath)
                throw (ThreadDeath) ex;
            else if (ex instanceof Exception)
                Trc.ffdc((Exception) ex, CLASS, "readBoxedIDLEntity:2453");
            else
                Trc.warn(ex.getMessage(), CLASS, "readBoxedIDLEntity:2455");
            MARSHAL me = new MARSHAL("InvocationTargetException:" + ex.getMessage(), 1229125793, CompletionStatus.COMPLETED_NO);
            me.initCause(ex);
            throw me;
        }
    }

    /**
     * Chooses how an IDL value is read. With no class, a helper is found by repository id.
     * Streamable and custom values use the value factory, other ValueBase classes use a helper for
     * their class, and any other IDLEntity is a boxed entity read by its generated Helper.
     */
    private Object readIDLValue(int indirect, String repositoryId, Class cls, String codeBase) {
        Object ret = null;
        if (cls == null)
            ret = Utility.getHelper(null, codeBase, repositoryId).read_value(encoderStream);
        else if (StreamableValue.class.isAssignableFrom(cls) || CustomValue.class.isAssignableFrom(cls))
            ret = readFactoryValue(indirect, repositoryId, cls, codeBase);
        else if (ValueBase.class.isAssignableFrom(cls))
            ret = Utility.getHelper(cls, codeBase, repositoryId).read_value(encoderStream);
        else
            ret = readBoxedIDLEntity(cls, codeBase);
        return ret;
    }

    /**
     * An indirection in this encoding is a varint index into valueCacheList, not a byte offset. A
     * missing, null or PENDING_READ slot means the target has not been stored yet and ends in
     * FastIndirectionException carrying that index. A slot holding a MARSHAL is one cached by
     * skipFieldsUsingTypeCode for a value that could not be read.
     */
    private Serializable readIndirection() {
        // The index is a varint read right after the indirection tag.
        final int localIndirection = read_longInVarint();
        // An index at or past the list size counts as not read yet. Example: cache size 3 and
        // index 5 throw FastIndirectionException(5).
        final Serializable obj = (Serializable) (localIndirection < valueCacheList.size()
                                                 ? valueCacheList.get(localIndirection) : null);
        if (null == obj || obj == PENDING_READ) {
            // keep trying to fufill this indirection until the buffer is complete.
            throw new FastIndirectionException(localIndirection);
        } else if (obj.getClass() == MARSHAL.class) {
            // The value we're trying to get an indirection to is corrupt.
            MARSHAL m = (MARSHAL) obj;
            // The minor code is set on the cached exception itself, so every later indirection to
            // this slot throws the same object marked as corrupt. skipFieldsUsingTypeCode and the
            // array skips rethrow it instead of trying to skip again.
            m.minor = 1229125877;
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Throwing MARSHAL from readIndirection", CLASS, "readIndirection");
            }
            throw m;
        }
        return obj;
    }

    @Override
    public void start_value() {
        // While inside a chunk that still has data, the custom reader is already positioned and
        // nothing is read.
        if (inBlock && blockLength > getBufferIndex())
            return;

        // The chunk is finished or absent, so the next octet decides what follows.
        inBlock = false;

        // The position is saved with this reader's mark when available() reports data, otherwise
        // with the stream's mark. The reset must use the same kind.
        boolean available = false;
        int mark = 0;
        try {
            if (available()>0) {
                available = true;
                mark = mark();
            } else
                available = false;
        } catch (IOException e) {
            available = false;
        }
        if (!available)
            mark = encoderStream.mark();

        // A chunk-start tag opens a new chunk. The end-of-value tag means the custom data has run
        // out.
        byte tag = read_octet();
        if (tag == 120) {
            start_block();
        } else if (tag == 121) {
            if (available)
                reset(mark);
            else
                encoderStream.reset(mark);

            // The position was reset first, so the end tag is still there for end_value and
            // skipToEndOfValue to consume.
            throw new MARSHAL("No more custom marshaled data", 0x4f4d0008, CompletionStatus.COMPLETED_MAYBE);
        } else {
            // We have no idea what is happening, so at least we'll
            // reset our state and let someone else try.
            if (available)
                reset(mark);
            else
                encoderStream.reset(mark);
        }
    }

    @Override
    public void end_value() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "end_value");
        }

        // When the custom reader already reached the end, the flag is cleared and nothing is
        // skipped. Otherwise any unread data up to the end tag is discarded.
        if (customStreamEnd)
            customStreamEnd = false;
        else
            skipToEndOfValue();

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "end_value");
        }
    }

    @Override
    public CodeBase getFVDCodeBase() {
        // Resolved lazily on the first call. The sender's codebase IOR comes from the connection
        // when there is one, otherwise from getCodeBaseRef.
        if (cbDelegate == null) { // first time we access this
            Connection conn = getConnection();
            try {
                if (conn != null) {
                    codeBaseServerIOR = conn.getCodeBaseRef();
                } else {
                    codeBaseServerIOR = getCodeBaseRef();
                }
                // With no sender codebase, the local runtime codebase from valueHandler is used
                // and cached. cbDelegate stays null, so the next call looks again. valueHandler
                // must be set here, which loadProxyClass ensures before it calls.
                if (codeBaseServerIOR == null) {
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    } else {
                        runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
                        return runTimeCodeBase;
                    }
                }

                // A connection supplies its own delegate. Without one, a delegate is created from
                // the ORB and the IOR.
                if (conn != null) {
                    cbDelegate = (FVDCodeBaseDelegate) conn.getFVDCodeBase();
                } else {
                    cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                }

            } catch (ClassCastException e) {
                Trc.ffdc(e, CLASS, "getFVDCodeBase2610");
                // A delegate of the wrong type gives null, and loadProxyClass reports that as
                // having no sending context.
                return null;
            }
        }
        return cbDelegate;
    }

    @Override
    public final char read_wchar() {
        // Wide characters are refused for GIOP versions that, according to
        // allowReceivingWideCharacters, cannot carry them.
        GIOPVersion ver = GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor());
        if (!ver.allowReceivingWideCharacters(orb))
            raiseWCharMarshal("wchar not supported in GIOP 1.0");

        TcsToCharConverter conv = getTcsWConverter();
        // Whether to swap is decided by the wide converter against this stream's byte order.
        boolean swap = conv.needToSwap(littleEndian);

        int len = 0;
        // Before GIOP 1.2 a wchar is always 2 octets. From 1.2 on, a length octet comes first.
        if (preGIOP12_CDR)
            len = 2;
        else
            len = read_octet();

        // A length larger than the converter allows per char is rejected before anything is
        // allocated.
        if (len > conv.getMaxBytesPerChar()) {
            int minor = 1229125824;
            throw new MARSHAL("wchar length " + len + " exceeds expected max " + conv.getMaxBytesPerChar() + " octets per char", minor, CompletionStatus.COMPLETED_NO);
        }

        // The octet count is halved into UTF-16 units. Example: a length octet of 2 gives one
        // char.
        char[] data = new char[len / 2];

        // Pull off the data, taking into account swapping.
        for (int i = 0; i < data.length; i++) {
            int b0 = read_octet() & 0xff;
            int b1 = read_octet() & 0xff;
            // Example: octets 0x41 and 0x00 give 0x0041 with swap and 0x4100 without.
            if (swap)
                data[i] = (char) ((b1 << 8) | b0);
            else
                data[i] = (char) ((b0 << 8) | b1);
        }

        // Only the first converted char is returned.
        return conv.convertFromChar(data, littleEndian)[0];
    }

    /**
     * CDR wide string. Before GIOP 1.2 the length counts chars including a trailing null char;
     * from 1.2 on it counts octets with no terminator. Example: pre-1.2 length 4 gives 3 chars
     * plus a null short, and 1.2 length 6 gives 3 chars.
     */
    public final String read_wstringInCDR() {
        int len;

        if (preGIOP12_CDR) {
            // length in chars, including the trailing null
            len = read_long();
            if (len == 0) {
                return "";
            }
            len--;
        } else {
            // length in octets
            int octets = read_long();
            if (octets == 0) {
                return "";
            }
            // An odd octet count is rounded down to whole chars.
            len = octets / 2;
        }

        // A negative length is rejected before allocation.
        if (len < 0) {
            throw new MARSHAL("Invalid wstring length " + len + " at offset 0x" + Integer.toHexString(get_offset()), 1229125879, CompletionStatus.COMPLETED_NO);
        }

        // At most 4096 chars are allocated up front. growChars enlarges the array only as data
        // arrives.
        char[] data = new char[Math.min(len, 4096)];

        TcsToCharConverter conv = getTcsWConverter();
        boolean swap = conv.needToSwap(littleEndian);

        int j = 0;
        while (j < len) {
            // Align for 2 bytes. Since this is CDR, there are no chunks.
            int avail = alignAndCheck(Aligner.TWO, 2, (len - j) * 2);
            // Math.max(avail, 1) keeps room for at least one char even when no whole char fits,
            // which the straddle branch below needs.
            data = growChars(data, j + Math.max(avail, 1), len);

            // With exactly one byte left in the buffer the char is split: one byte is read here,
            // checkSize(1) brings in the next buffer, and the second byte is read from it.
            if (getCurrentRemaining() != 1) {
                if (swap) {
                    for (int i = 0; i < avail; i++) {
                        int b0 = fast_read_byte() & 0xff;
                        int b1 = fast_read_byte() & 0xff;
                        data[j++] = (char) ((b1 << 8) + (b0 << 0));
                    }
                } else {
                    for (int i = 0; i < avail; i++) {
                        int b0 = fast_read_byte() & 0xff;
                        int b1 = fast_read_byte() & 0xff;
                        data[j++] = (char) ((b0 << 8) + (b1 << 0));
                    }
                }
            } // end of single byte straddle case
            else {
                // the char straddles two buffers
                if (swap) {
                    // With swap set, the first byte is the low one, so it goes into b1 and ends up
                    // in the low half.
                    int b1 = fast_read_byte() & 0xff;
                    checkSize(1);
                    int b0 = fast_read_byte() & 0xff;
                    data[j++] = (char) ((b0 << 8) + (b1 << 0));

                    avail--;
                } else {
                    int b0 = fast_read_byte() & 0xff;
                    checkSize(1);
                    int b1 = fast_read_byte() & 0xff;
                    data[j++] = (char) ((b0 << 8) + (b1 << 0));

                    avail--;
                }
                // The loop stops once every char is read, so the straddle case does not start
                // another pass.
                if (j >= len)
                    break;
            }
        }

        // Only pre-1.2 strings carry the 2-byte null terminator, which is consumed here.
        if (preGIOP12_CDR) {
            // eat the trailing null
            read_short();
        }
        return new String(conv.convertFromChar(data, littleEndian));
    }

    @Override
    public final String read_wstring() {
        // The same GIOP wide-character check as read_wchar.
        GIOPVersion ver = GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor());
        if (!ver.allowReceivingWideCharacters(orb))
            raiseWCharMarshal("wstring not supported in GIOP 1.0");

        // Mode 1 uses the CDR layout. The code below reads varint lengths and no 2-byte alignment.
        if (readMode == 1)
            return read_wstringInCDR();

        // The length means chars (counting the null) before GIOP 1.2 and octets from 1.2 on, as in
        // the CDR form but read as a varint.
        int len;

        if (preGIOP12_CDR) {
            // length in chars, including the trailing null
            len = read_longInVarint();
            if (len == 0) {
                return "";
            }
            len--;
        } else {
            // length in octets
            len = read_longInVarint();
            if (len == 0) {
                return "";
            }
            // Octets become chars. Example: 10 octets give 5 chars.
            len = len / 2;
        }

        // A negative length is rejected before allocation.
        if (len < 0) {
            throw new MARSHAL("Invalid wstring length " + len + " at offset 0x" + Integer.toHexString(get_offset()), 1229125879, CompletionStatus.COMPLETED_NO);
        }

        // The initial allocation is capped, and the array grows with the data through growChars.
        char[] data = new char[Math.min(len, 4096)];

        TcsToCharConverter conv = getTcsWConverter();
        boolean swap = conv.needToSwap(littleEndian);

        int j = 0;

        while (j < len) {
            // Bytes left in the current buffer decide whether whole chars, a split char or a
            // buffer switch comes next.
            int avail = getCurrentRemaining();
            if (avail == -1) // this means we are at the top level DATA. This is aligned with chunk.
                avail = getSize() - getBufferIndex();

            // An empty buffer means the next one is fetched and the loop starts again.
            if (avail == 0) {
                availableData(1, 1, 1); // Get the next buffer
                continue;
            } else if (avail == 1) {
                // the char straddles two buffers
                int b0, b1;
                // Room for the one split char is made before its two bytes are read.
                data = growChars(data, j + 1, len);

                // The names are swapped on read, so the shared combine line below puts the second
                // byte high when swap is set. Example: octets 0x41 and 0x00 with swap give 0x0041.
                if (swap) {
                    b1 = fast_read_byte() & 0xff;
                    availableData(1, 1, 1);
                    b0 = fast_read_byte() & 0xff;
                } else {
                    b0 = fast_read_byte() & 0xff;
                    availableData(1, 1, 1); // Get the next buffer
                    b1 = fast_read_byte() & 0xff;
                }
                data[j++] = (char) ((b0 << 8) + (b1 << 0));
            }
            // Whole chars that fit, capped at chars still needed. Example: 7 bytes left and 10
            // chars to go give 3; the odd byte is handled on the next pass as a split char.
            avail = Math.min(avail / 2, len - j);
            // The array grows before the bulk loop writes into it.
            data = growChars(data, j + avail, len);

            if (swap) {
                for (int i = 0; i < avail; i++) {
                    int b0 = fast_read_byte() & 0xff;
                    int b1 = fast_read_byte() & 0xff;
                    data[j++] = (char) ((b1 << 8) + (b0 << 0));
                }
            } else {
                for (int i = 0; i < avail; i++) {
                    int b0 = fast_read_byte() & 0xff;
                    int b1 = fast_read_byte() & 0xff;
                    data[j++] = (char) ((b0 << 8) + (b1 << 0));
                }
            }
        }

        if (preGIOP12_CDR)
            // eat the trailing null
            read_short();

        // The chars are converted as one array once all have been read.
        return new String(conv.convertFromChar(data, littleEndian));
    }

    @Override
    public final void read_boolean_array(boolean[] dst, int offset, int len) {
        // The array readers fill dst one element at a time; dst must have room from offset to
        // offset + len.
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_boolean();
    }

    @Override
    public final void read_char_array(char[] dst, int offset, int len) {
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_char();
    }

    @Override
    public final void read_wchar_array(char[] dst, int offset, int len) {
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_wchar();
    }

    @Override
    public final void read_short_array(short[] dst, int offset, int len) {
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_short();
    }

    public final void read_ushort_array(short[] dst, int offset, int len) {
        read_short_array(dst, offset, len);
    }

    @Override
    public final void read_long_array(int[] dst, int offset, int len) {
        // Each int is a varint here, independent of readMode, unlike the single read_long used
        // elsewhere.
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_longInVarint();
    }

    public final void read_ulong_array(int[] dst, int offset, int len) {
        read_long_array(dst, offset, len);
    }

    @Override
    public final void read_longlong_array(long[] dst, int offset, int len) {
        // Each long is a varint, as in read_long_array.
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_longlongInVarint();
    }

    public final void read_ulonglong_array(long[] dst, int offset, int len) {
        read_longlong_array(dst, offset, len);
    }

    @Override
    public final void read_float_array(float[] dst, int offset, int len) {
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_float();
    }

    @Override
    public final void read_double_array(double[] dst, int offset, int len) {
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_double();
    }

    @Override
    public final void read_any_array(Any[] dst, int offset, int len) {
        for (int i = 0; i < len; i++)
            dst[i + offset] = read_any();
    }

    private Class loadProxyClass(String repositoryId) throws ClassNotFoundException, IOException {
        // The value handler is borrowed only so getFVDCodeBase can fall back to its runtime
        // codebase. The counter rule lets a handler already held by an outer read stay held.
        readValueCounter++;
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
        }
        CodeBase cb = getFVDCodeBase();
        // The handler is released before the meta call, since only the codebase lookup needs it.
        readValueCounter--;
        if (0 == readValueCounter && null != valueHandler) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }
        // With no codebase the read cannot continue. Callers catch this IOException as a general
        // Exception, so proxyFailed stays false for it.
        if (cb == null) {
            if (Trc.enabled()) {
                Trc.warn("No sending context", CLASS, "loadProxyClass2914");
            }
            throw new IOException("No sending context");
        }
        // The sender describes the type, and its supported interfaces become the proxy's
        // interfaces.
        FullValueDescription fvd = cb.meta(repositoryId);
        RepositoryId repId;
        Class returnClass = null;
        // Each interface repository id is loaded with streamClassLoader if it is set, otherwise
        // with the default lookup.
        if (fvd.supported_interfaces != null) {
            Class[] itfs = new Class[fvd.supported_interfaces.length];
            for (int i = 0; i < fvd.supported_interfaces.length; i++) {
                repId = RepositoryId.get(fvd.supported_interfaces[i]);
                if (streamClassLoader != null) {
                    itfs[i] = repId.getClassFromType(null, streamClassLoader);
                } else {
                    itfs[i] = repId.getClassFromType();
                }
            }
            // The proxy class is defined in streamClassLoader, or in the thread's context loader
            // when the stream has none.
            if (streamClassLoader != null) {
                returnClass = Proxy.getProxyClass(streamClassLoader, itfs);
            } else {
                returnClass = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), itfs);
            }
        } else {
            if (Trc.enabled()) {
                Trc.warn("No Interfaces available for the class", CLASS, "loadProxyClass2946");
            }
        }
        // Without interface data the result is null, and callers then carry on with no class.
        return returnClass;
    }

    /**
     * Reads a list of repository ids and returns only the first. The first varint is either -1,
     * meaning an index into repositoryIdList follows, or the number of ids in the list.
     */
    protected String read_repositoryIds() {
        String repid = "";

        // a length of -1 marks an indirection to an earlier list
        int indirection = read_longInVarint();
        // For an indirection, the stored id at that index is returned and nothing more is read.
        if (indirection == -1) {
            indirection = read_longInVarint();
            try {
                repid = (String) repositoryIdList.get(indirection);
                return repid;
            } catch (Store.NoSuchElementException e) {
                int minor = 1229125794;
                throw new MARSHAL("Unable to locate array of repository IDs from indirection " + indirection, minor, CompletionStatus.COMPLETED_NO);
            }
        }

        // read_repositoryId already appends a fully read id, and this line appends it again, so
        // the first id of a new list takes two slots in repositoryIdList.
        repid = read_repositoryId();
        repositoryIdList.add(repid);

        // the remaining ids of the list are read but not used
        for (int i = 1; i < indirection; i++)
            read_repositoryId();

        // Ids after the first are read only to move past them, although each one fully read is
        // still appended to repositoryIdList by read_repositoryId.
        return repid;
    }

    protected final String read_repositoryId() {
        // A null return means the varint length was -1, and an index into repositoryIdList
        // follows.
        String repid = readRepIdOrIndirection(); // now goes direct to other repid on wire
        if (repid == null) {
            // The index counts ids in the order they were first read on this stream.
            int indirection = read_longInVarint();
            try {
                repid = (String) repositoryIdList.get(indirection);
            } catch (Store.NoSuchElementException e) {
                // If the entry was not found, raise MARSHAL
                int minorCode = 1229125795;
                throw new MARSHAL("RepID indirection @ " + (getBufferIndex() - getBufferStart()), minorCode, CompletionStatus.COMPLETED_MAYBE);
            }
            return repid;
        } else {
            // Ids read in full are appended, so later indirections can name them by position.
            repositoryIdList.add(repid);
            return repid;
        }
    }

    protected final String read_codebase_URL() {
        // Indirection is allowed, so a length of -1 gives null and an index into codebaseList
        // follows.
        String url = readStringOrIndirection(true);
        if (url == null) {
            // It better be an indirection!
            int indirection = read_longInVarint();
            try {
                url = (String) codebaseList.get(indirection);
            } catch (Store.NoSuchElementException e) {
                // If the entry was not found, raise MARSHAL
                int minorCode = 1229125796;
                throw new MARSHAL("Codebase indirection @ " + (getBufferIndex() - getBufferStart()), minorCode, CompletionStatus.COMPLETED_MAYBE);
            }
            return url;
        } else {
            // This is legit, add to list.
            codebaseList.add(url);
            // Codebases that arrive in full are appended to codebaseList, which indirection
            // indexes then refer to.
            return url;
        }
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_Abstract()
     */
    @Override
    public Object read_Abstract() {
        // Alias for the untyped abstract interface read.
        return read_abstract_interface();
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_Value()
     */
    @Override
    public java.io.Serializable read_Value() {
        // Alias for read_value().
        return read_value();
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_any_array(org.omg.CORBA.AnySeqHolder, int, int)
     */
    @Override
    public void read_any_array(AnySeqHolder holder, int offset, int length) {
        // The holder forms fill holder.value, which must already be allocated with room for offset
        // + length elements; nothing new is created here.
        read_any_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_boolean_array(org.omg.CORBA.BooleanSeqHolder, int, int)
     */
    @Override
    public void read_boolean_array(BooleanSeqHolder holder, int offset, int length) {
        read_boolean_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_char_array(org.omg.CORBA.CharSeqHolder, int, int)
     */
    @Override
    public void read_char_array(CharSeqHolder holder, int offset, int length) {
        read_char_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_wchar_array(org.omg.CORBA.WCharSeqHolder, int, int)
     */
    @Override
    public void read_wchar_array(WCharSeqHolder holder, int offset, int length) {
        read_wchar_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_octet_array(org.omg.CORBA.OctetSeqHolder, int, int)
     */
    @Override
    public void read_octet_array(OctetSeqHolder holder, int offset, int length) {
        read_octet_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_short_array(org.omg.CORBA.ShortSeqHolder, int, int)
     */
    @Override
    public void read_short_array(ShortSeqHolder holder, int offset, int length) {
        read_short_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_ushort_array(org.omg.CORBA.UShortSeqHolder, int, int)
     */
    @Override
    public void read_ushort_array(UShortSeqHolder holder, int offset, int length) {
        read_ushort_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_long_array(org.omg.CORBA.LongSeqHolder, int, int)
     */
    @Override
    public void read_long_array(LongSeqHolder holder, int offset, int length) {
        read_long_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_ulong_array(org.omg.CORBA.ULongSeqHolder, int, int)
     */
    @Override
    public void read_ulong_array(ULongSeqHolder holder, int offset, int length) {
        read_ulong_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder, int, int)
     */
    @Override
    public void read_ulonglong_array(ULongLongSeqHolder holder, int offset, int length) {
        read_ulonglong_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_longlong_array(org.omg.CORBA.LongLongSeqHolder, int, int)
     */
    @Override
    public void read_longlong_array(LongLongSeqHolder holder, int offset, int length) {
        read_longlong_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_float_array(org.omg.CORBA.FloatSeqHolder, int, int)
     */
    @Override
    public void read_float_array(FloatSeqHolder holder, int offset, int length) {
        read_float_array(holder.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_double_array(org.omg.CORBA.DoubleSeqHolder, int, int)
     */
    @Override
    public void read_double_array(DoubleSeqHolder holder, int offset, int length) {
        read_double_array(holder.value, offset, length);
    }

    // this stream cannot be serialized
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Any attempt to Java-serialize the reader fails with NotSerializableException, which is
        // also logged as ffdc.
        NotSerializableException nse = new NotSerializableException(getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:3098");
        throw nse;
    }

    @Override
    public final Object readValueTagOrIndirection() {
        // Reads only the tag and leaves the rest of the value to the caller, for example
        // read_value(Serializable).
        byte valueTag = read_octet();

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(valueTag) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "readValueTagOrIndirection3109");
        }

        // A null value takes no index.
        if (valueTag == 113) {
            // null value
            return null;
        } else if (valueTag == -1) {
            return readIndirection();
        } else {
            // A real value takes its index here, so the caller's later addToValueCache stores it
            // in the right slot.
            valueIndirection = ++valueIndirectionSequence;
        }
        // Every tag other than null and indirection ends here, and the tag octet itself is not
        // kept.
        return PENDING_READ;
    }

    @Override
    public void close() throws IOException {
        // Drops the per-stream caches and converters so their contents can be collected.
        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCacheList = null;
        // The field-info map is cleared before its reference is dropped.
        serializedFieldsInfo.clear();
        serializedFieldsInfo = null;
        deepCopyMap = null;
        repositoryIdList = null;
        codebaseList = null;
        // The underlying buffer is released last.
        closeBuffer();
    }

    @Override
    final void setMode(byte mode) {
        // Mode 1 selects the CDR string forms; any other value selects the varint forms.
        readMode = mode;
        if (Trc.enabled()) {
            String m = "IDR";
            if (mode == 1)
                m = "CDR";
            Trc.info(Trc.FINEST, "setting read mode to " + m, CLASS, "setMode3142");
        }
    }

    @Override
    final byte getMode() {
        if (Trc.enabled()) {
            String m = "IDR";
            if (readMode == 1)
                m = "CDR";
            Trc.info(Trc.FINEST, "getting the read mode: " + m, CLASS, "getMode3148");
        }
        return readMode;
    }

    /**
     * Steps over a value whose class could not be loaded, so the stream stays in step. A
     * corrupt-indirection minor is rethrown at once, a null TypeCode fails, and a cause that is
     * not a missing class is rethrown. Otherwise the fields are walked by TypeCode, taken from tc
     * or from the sender's description.
     */
    @Override
    Object skipFieldsUsingTypeCode(MARSHAL exception, TypeCode tc) throws ClassNotFoundException {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, tc, CLASS, "skipFieldsUsingTypeCode");
        }
        Object result = null;
        // Minor 1229125877 comes from readIndirection and marks a corrupt target; skipping it
        // again would desynchronize the stream.
        if (exception.minor == 1229125877)
            throw exception; // corrupt indirected value, don't skip
        else if (tc == null)
            throw new MARSHAL("Illegal TypeCode argument");
        else if (getReason(exception) instanceof ClassNotFoundException) { // ClassNotFound ?
            // The exception is cached at this value's index, so later indirections to the skipped
            // value throw it instead of finding an empty slot.
            addToValueCache(exception); // cache the exception for indirections to this value
            // The deferred class error is cleared so a later read does not report it again.
            setClassNotFound(null);
            TypeCode curTC = null;
            String repId = getRepositoryIDString();

            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Last RepID that was read -- ", repId, CLASS, "skipFieldsUsingTypeCode");
            }

            // When the TypeCode's id matches the last repository id read, the given TypeCode
            // describes the value and is used as it is.
            if (getTypeIdentifier(tc).equals(repId)) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Current description for the Type is available ", repId, CLASS, "skipFieldsUsingTypeCode");
                }
            } else {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Attempting to get Field description using meta", CLASS, "skipFieldsUsingTypeCode");
                }
                // Otherwise the sender's description is fetched through the codebase meta call and
                // its type is used.
                FullValueDescription fvd = getDescription(repId); // try and get the Description for this type.
                curTC = fvd.type;

                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Meta call successful", CLASS, "skipFieldsUsingTypeCode");
                }
            }
            // The fetched type replaces tc only when it differs and is a valuetype. An
            // abstract-interface tc whose description is not a value rethrows the original
            // exception.
            if (curTC != null && !tc.equal(curTC)) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "## Type description mismatch ##", CLASS, "skipFieldsUsingTypeCode");
                }

                if (tc.kind().value() == TCKind._tk_abstract_interface) {
                    // Abstracts could be serialized or an RMI interface.
                    if (curTC.kind().value() != TCKind._tk_value) {
                        throw exception;
                    }
                }

                // Only a valuetype description can be walked by skipValueType, so any other kind
                // rethrows the original exception.
                if (curTC.kind().value() == TCKind._tk_value) {
                    tc = curTC;
                } else {
                    throw exception;
                }
            }

            try {
                // skipValueType walks the members. BadKind means tc has no members, so it is read
                // as one field instead.
                result = skipValueType(tc); // look at the 'tc' for linked values
            } catch (BadKind bk) {
                Trc.warn(bk, CLASS, "skipFieldsUsingTypeCode");
                try {
                    // If reading tc as a single field also fails, the original exception is
                    // rethrown, not the new one.
                    result = readAndSkipFields(tc); // 'tc' is not a valuetype - try it like a field
                } catch (Exception e) {
                    Trc.warn(e, CLASS, "skipFieldsUsingTypeCode");
                    throw exception; // throw the original one
                }
            } catch (Exception ex) {
                // A MARSHAL is passed through unchanged. Any other exception is wrapped, with the
                // original as its cause.
                Trc.warn(ex, CLASS, "skipFieldsUsingTypeCode");
                if (ex instanceof MARSHAL)
                    throw (MARSHAL) ex;
                MARSHAL m2= new MARSHAL();
                m2.initCause(ex);
                throw m2;
            }
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, CLASS, "skipFieldsUsingTypeCode");
            }
            return result;
        } else
            throw exception;
    }

    /**
     * Reads each member in declared order by its TypeCode. A member that fails with MARSHAL is
     * skipped recursively, so a missing class deep inside still leaves the stream at the end of
     * the value.
     */
    private Object skipValueType(TypeCode tc) throws BadKind, org.omg.CORBA.TypeCodePackage.Bounds, Exception {
        Object result = null;
        int memCount = tc.member_count();
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, "TypeCode: " + tc + " Memcount:" + memCount, CLASS, "skipValueType");
        }
        // The result is whatever the last member read returned, often null for primitive members.
        for (int i = 0; i < memCount; i++) {
            TypeCode t = tc.member_type(i); // Field Type code
            try {
                result = readAndSkipFields(t);
            } catch (MARSHAL ex) {
                // The recursive skip rethrows corrupt-indirection errors and any failure not
                // caused by a missing class.
                result = skipFieldsUsingTypeCode(ex, t);
            }
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "skipValueType");
        }
        return result;
    }

    /**
     * Gives "" for TypeCode kinds that have no id, so the equals test in skipFieldsUsingTypeCode
     * just fails.
     */
    private String getTypeIdentifier(TypeCode tc) {
        String id = "";
        try {
            id = tc.id(); // gets the type identifier (RepId) of TC
        } catch (BadKind ex) {
        }
        return id;
    }

    /**
     * Asks the sender's codebase for the full description of repId.
     */
    private FullValueDescription getDescription(String repId) {
        return getFVDCodeBase().meta(repId);
    }

    /**
     * Follows MARSHAL causes to the first cause that is not MARSHAL. Example: MARSHAL to MARSHAL
     * to ClassNotFoundException returns the ClassNotFoundException. If the chain holds only
     * MARSHALs, the last one is returned, and if ex has no cause, the result is null.
     */
    private Throwable getReason(MARSHAL ex) {
        Throwable t = ex.getCause();
        Throwable innermost = t;
        while (t != null && t instanceof MARSHAL) {
            t = ((MARSHAL) t).getCause();
            if (t != null)
                innermost = t; // save the innermost cause if we are nested
        }
        return innermost; // return the initial cause
    }

    /**
     * Consumes one field described by tc and discards it. Only reference-like reads (any, strings,
     * objects, values) produce a result. Primitives use this reader's varint and wide forms,
     * struct throws, and unknown kinds consume nothing.
     */
    private Object readAndSkipFields(TypeCode tc) throws Exception {
        TCKind tk = tc.kind(); // get the Kind'Type of this Type Code
        Object result = null;
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, "Field: " + tc, CLASS, "readAndSkipFields");
        }
        // Each case must read exactly the bytes the sender wrote for that kind, or every later
        // field is misread.
        switch (tk.value()) {
        case TCKind._tk_short: {
            short s = read_short();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read short value " + s, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_long:
        case TCKind._tk_ulong: {
            // Ints are varints here, matching read_long_array.
            int l = read_longInVarint();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read int value " + l, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_float: {
            float f = read_float();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read float value " + f, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_double: {
            double d = read_double();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read double value " + d, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_boolean: {
            boolean b = read_boolean();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read boolean value " + b, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_char: {
            // A char field is read with the wide form, not read_char.
            char c = read_wchar();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read char value " + c, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_octet: {
            byte b = read_octet();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read byte value " + b, CLASS, "readAndSkipFields");
            }
        }
            break;

        // An any consumes its endianness octet, its TypeCode and its value.
        case TCKind._tk_any:
            result = read_any();
            break;

        case TCKind._tk_struct:
            // Struct members cannot be skipped here; skipFieldsUsingTypeCode turns this into the
            // original exception.
            throw new Exception("Unsupported type");

        case TCKind._tk_wstring:
        case TCKind._tk_string: {
            // Strings in this form are sent as values with a tag, so they are read through the
            // header reader with the stub/tie check off.
            String str = (String) fast_read_value_ludcl(false);
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read string value ", CLASS, "readAndSkipFields");
            }
            result = str;
        }
            break;

        case TCKind._tk_objref:
            result = read_Object();
            break;

        case TCKind._tk_abstract_interface:
            result = read_abstract_interface();
            break;

        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong: {
            long l = read_longlongInVarint();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read long value " + l, CLASS, "readAndSkipFields");
            }
        }
            break;

        case TCKind._tk_array:
        case TCKind._tk_sequence: {
            // Arrays and sequences carry a varint element count, and each element is read by its
            // content kind.
            TypeCode member_tc = tc.content_type(); // Array or Seq are of the same type
            int member_tc_kind = member_tc.kind().value();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Content -- " + member_tc_kind, CLASS, "readAndSkipFields");
            }
            switch (member_tc_kind) {
            case TCKind._tk_value: {
                // An element that fails is skipped recursively using the content TypeCode, unless
                // it is a corrupt indirection, which stops the whole skip.
                int length = read_longInVarint();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Array length: " + length, CLASS, "readAndSkipFields");
                }
                for (int i = 0; i < length; i++) {
                    try {
                        result = read_value();
                    } catch (MARSHAL ex) {
                        if (ex.minor == 1229125877) {
                            throw ex;
                        } else {
                            skipFieldsUsingTypeCode(ex, member_tc);
                        }
                    }
                }
            }
                break;
            // Alias elements are read as anys, each carrying its own TypeCode.
            case TCKind._tk_alias: {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Repid read last: " + getRepositoryIDString(), CLASS, "readAndSkipFields");
                }

                int length = read_longInVarint();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Array length: " + length, CLASS, "readAndSkipFields");
                }
                for (int i = 0; i < length; i++) {
                    try {
                        result = read_any();
                    } catch (MARSHAL ex) {
                        if (ex.minor == 1229125877) {
                            throw ex;
                        } else {
                            skipFieldsUsingTypeCode(ex, member_tc);
                        }
                    }
                }
            }
                break;
            case TCKind._tk_abstract_interface:
                // Abstract-interface elements are read one by one, under the same failure rules as
                // value elements.
                int length = read_longInVarint();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Array length: " + length, CLASS, "readAndSkipFields");
                }
                for (int i = 0; i < length; i++) {
                    try {
                        result = read_abstract_interface();
                    } catch (MARSHAL ex) {
                        if (ex.minor == 1229125877) {
                            throw ex;
                        } else {
                            skipFieldsUsingTypeCode(ex, member_tc);
                        }
                    }
                }
                break;
            default:
                // Any other content kind is read as one whole value.
                result = read_value(); // member is a primitive or a valuetype
            }
        }
            break;

        case TCKind._tk_value:
            // A nested valuetype is read in full, so it also takes its own index in the value
            // cache.
            result = read_value();
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Read Value type", CLASS, "readAndSkipFields");
            }
            break;

        case TCKind._tk_value_box: {
            // A box with a known content TypeCode is read as that content; without one it is read
            // as a value.
            TypeCode mem_tc = tc.content_type();
            if (mem_tc != null) {
                return readAndSkipFields(mem_tc);
            } else {
                result = read_value();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Read Value type ", CLASS, "readAndSkipFields");
                }
            }
        }
            break;
        // Kinds not listed consume no bytes.
        default:
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Unknown Type --- " + tk + " Value: " + tk.value(), CLASS, "readAndSkipFields");
            }
            break;
        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "readAndSkipFields");
        }
        return result;
    }

    /**
     * Returns the value handler's input-stream bridge. When no handler is held, one is borrowed
     * and its bridge is pointed at encoderStream with no sender. An existing handler's bridge is
     * returned without being reset.
     */
    @Override
    final com.ibm.rmi.io.IIOPInputStream getIOInputStream() {

        // A handler borrowed here does not increment readValueCounter. It is returned only when a
        // later read_value brings the counter back to 0.
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
            com.ibm.rmi.io.IIOPInputStream ret = valueHandler.getInputStreamBridge();
            // The bridge reads from this reader's stream, so its reads and this reader's share one
            // position.
            ret.setOrbStream(encoderStream);
            ret.setSender(null);
            return ret;
        } else
            return valueHandler.getInputStreamBridge();
    }

}
