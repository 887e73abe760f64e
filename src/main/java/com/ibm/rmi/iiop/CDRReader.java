/*
 * Decodes CDR data from a GIOP message stream into Java and CORBA values: primitives, narrow and
 * wide strings, TypeCodes, anys, object references and valuetypes. Primitive reads go through
 * alignAndCheck and availableData, which align the position, fetch the next fragment or grow the
 * buffer, and enforce chunk limits held in blockLength. Valuetype reads parse the tag, optional
 * codebase and repository IDs, open a chunk with start_block and lower end_flag. They then either
 * decode the value here or hand a marker to the value handler, and close with end_block,
 * readEndTag and start_block. Offsets of values, repository IDs and codebases go into valueCache
 * and the two stores so later indirections resolve.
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
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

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
 * Reads CDR-encoded data, including valuetypes with indirections,
 * from GIOP message streams.
 */
abstract public class CDRReader extends DataValueReader {

    /**
     * Class name passed to the trace and FFDC calls below as their source class.
     */
    private static final String CLASS = CDRReader.class.getName();

    /**
     * Keeps track of the locations where values appear in a data
     * stream combined with references to the deserialized values, so
     * we can resolve any indirections.
     */
    Map valueCache = new HashMap();

    /**
     * Keeps track of the locations where repository IDs appear in the
     * data stream, along with the repository IDs, so we can resolve
     * any indirections.
     */
    Store repositoryIdStore = new TreeStore();

    /**
     * Maps the stream offset of each codebase URL's length field to the URL. read_codebase_URL
     * fills it so that a later codebase indirection (length -1 followed by a relative offset) can
     * be resolved to the same string without re-reading it.
     */
    Store codebaseStore = new TreeStore();

    /**
     * Stream offset of the length field of the last string read with indirections allowed.
     * readBytesForString and readClassName set it, and read_repositoryId and read_codebase_URL use
     * it as the store key. Example: a repository ID whose length long sits at offset 40 is stored
     * under 40.
     */
    int stringIndirection = 0;

    /**
     * Sole constructor, creates a new CDR reader.
     */
    protected CDRReader(EncoderInputStream stream) {
        super(stream);
    }

    /**
     * Reads a boolean from the underlying data stream where boolean
     * values are represented as one octet.
     */
    @Override
    public final boolean read_boolean() {
        // Any nonzero octet reads as true, not only 1.
        return (read_octet() != 0);
    }

    @Override
    public final String read_string() {
        // Passing false means a length of -1 is not taken as an indirection; readBytesForString
        // then rejects it as a negative length.
        return readStringOrIndirection(false);
    }

    /**
     * Reads a string that may or may not be an indirection.
     *
     * @param passIndirection true if the string may be an indirection;
     *        null is then returned for an indirection.
     */
    protected final String readStringOrIndirection(boolean passIndirection)
    {
        // null comes back only for an indirection when passIndirection is true; the caller then
        // reads the relative offset itself.
        byte[] bytes = readBytesForString(passIndirection);
        if (bytes == null)
        {
            return null;
        } else if (bytes.length == 0) {
            return "";
        }

        // The bytes, already stripped of the terminating null, are decoded with the negotiated
        // char code set converter.
        return new String(getTcsCConverter().convertFromByte(bytes));
    }

    @Override
    public Principal read_Principal() {
        int length = read_long();
        // A negative length is rejected before anything is allocated; a positive one goes through
        // readOctets, which grows its array as data arrives rather than trusting the length.
        if (length < 0) {
            throw new MARSHAL("Invalid principal length " + length);
        }
        byte[] value = readOctets(length);

        Principal principal = new PrincipalImpl();
        principal.name(value);

        return principal;
    }

    @Override
    public String peekUserExceptionId() {
        // Mark and reset leave the position unchanged, so the exception body, repository ID
        // included, can still be read in full afterwards.
        int mark = encoderStream.mark();
        String repId = read_string();
        encoderStream.reset(mark);

        return repId;
    }

    /**
     * Aligns the stream to the given boundary and makes sure data is
     * available. Returns the number of aligned items that can be read,
     * or 0 if size is 0.
     */
    @Override
    public int alignAndCheck(int align, int size) {
        return alignAndCheck(null, align, size);
    }

    /**
     * Aligns the stream to the given boundary and makes sure data is
     * available, moving to the next fragment or growing the buffer if
     * necessary. Returns the number of aligned items that can be read,
     * or 0 if size is 0.
     */
    @Override
    public int alignAndCheck(Aligner aligner, int align, int size)
    {
        // request is the alignment and later serves as the unit size in availableData; size is the
        // number of bytes wanted.
        int request = align;
        // start_value sets customStreamEnd when it reads a null tag, so any primitive read after
        // the end of that custom-marshaled data fails here.
        if (customStreamEnd) {
            throw new MARSHAL("No more custom marshaled data",
                              1330446344,
                              CompletionStatus.COMPLETED_MAYBE);
        }
        // Whether a chunk was open before the possible restart just below; used later to tell when
        // custom data has run out.
        boolean chunkOpenOnEntry = (blockLength < NO_CHUNK);

        // The current chunk ends exactly at this position, so the next chunk length is read before
        // aligning; if what follows is a tag instead, start_block pushes it back.
        if (blockLength == getBufferIndex()) {
            blockLength = NO_CHUNK;
            start_block();
        }

        if (align > 1) {
            toAlign(aligner, align);
        }

        if (size == 0) {
            return 0;
        }

        // customStreamLevel is zero outside start_value/end_value, and only then are chunk limits
        // skipped.
        if (customStreamLevel == 0) {
            return availableData(align, size, request);
        }

        // Inside an open chunk the request must fit before blockLength. Example: blockLength 64,
        // index 62, request 4 gives 66, past 64, so MARSHAL.
        if (blockLength < NO_CHUNK) {
            if (getBufferIndex() + request > blockLength) {
                throw new MARSHAL("Not enough custom marshaled data in chunk",
                                  1330446344,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
        } else {
            // No chunk follows. If one was open on entry and the nesting is no deeper than the
            // level start_value recorded in customStreamLevel, the custom data has been used up.
            if (chunkOpenOnEntry && customStreamLevel <= end_flag) {
                throw new MARSHAL(
                    "Not enough custom marshaled data in enclosure: " +
                    customStreamLevel + " & " + end_flag,
                    1330446344,
                    CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return availableData(align, size, request);
    }

    /**
     * Ensures request bytes follow the position, then returns how many whole units of request
     * bytes, up to size bytes, lie in the current buffer. Example: size 10, request 2, 7 bytes
     * left gives count 7, remainder 1, result 3.
     */
    @Override
    public int availableData(int align, int size, int request) {
        int count = size;
        int index = getBufferIndex();
        // If not enough data is left, move to the next fragment or grow the buffer
        if ((index + request) > getSize()) {
            try {
                // Fragmented messages fetch the next fragment's buffer; otherwise the buffer is
                // grown in place to hold the data.
                if (fragmentable) {
                    encoderStream.getNextBuffer();
                    if (blockLength != NO_CHUNK) {
                        // blockLength is an absolute buffer index, so it moves by the index change
                        // to keep the same bytes left in the chunk. Example: blockLength 120 at
                        // index 100, new index 12 gives 32, still 20 bytes.
                        blockLength = blockLength - index + getBufferIndex();
                    }
                } else {
                    encoderStream.grow(align, count);
                }
            } catch (MARSHAL ex) {
                // Rethrown with the minor code that post_fast_read_value treats as end of data
                // once a value has been fully read.
                throw new MARSHAL("No available data: " + ex.getMessage(),
                                  1330446344,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // Index may have changed
        index = getBufferIndex();
        if ((index + count) > getSize()) { // reduce count if necessary
            count = getSize() - index;
        }
        // Only whole units count; a partial trailing unit is left for the next call.
        int remain = count % request;
        return (count - remain) / request;
    }

    @Override
    public final char read_char() {
        alignAndCheck(1, 1);
        // One octet per char, mapped through the char code set converter.
        byte[] bytes = {fast_read_byte()};
        return (getTcsCConverter().convertFromByte(bytes))[0];
    }

    @Override
    public final short read_ushort() {
        // Unsigned types share the signed bit patterns; callers interpret the sign.
        return read_short();
    }

    @Override
    public final int read_ulong() {
        return read_long();
    }

    @Override
    public long read_longlong_from_long() {
        // Builds a 64-bit value from two 32-bit reads in stream byte order. Big-endian: the first
        // long is the high word; little-endian: it is the low word, masked so sign extension
        // cannot spill into the high half. Example big-endian: 0x00000001 then 0x00000002 gives
        // 0x0000000100000002.
        long value1 = littleEndian ?
                      (((long)read_long()) & 0xFFFFFFFFL) :
                      (((long)read_long()) << 32);
        long value2 = littleEndian ?
                      (((long)read_long()) << 32) :
                      (((long)read_long()) & 0xFFFFFFFFL);
        return value1 | value2;
    }

    @Override
    public final long read_ulonglong() {
        return read_longlong();
    }

    @Override
    public float read_float() {
        // The IEEE bit pattern is read as an int and reinterpreted; read_double does the same with
        // a long.
        return Float.intBitsToFloat(read_long());
    }

    @Override
    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    /**
     * Reads a repository ID, or returns null if it is an indirection.
     */
    protected final String readRepIdOrIndirection()
    {
        // readClassName caps the length and returns null for a -1 length, so read_repositoryId can
        // then read the indirection offset.
        byte[] bytes = readClassName(true);
        if (bytes == null)
        {
            return null;
        } else if (bytes.length == 0) {
            return "";
        }

        String result;
        // The interop setting decides between decoding with the char code set and escaping the
        // result, or decoding as ISO 8859-1 without escaping.
        if (getInterop().useAlternativeRepIDEncoding.inUse())
        {
            result = RepositoryId.escape(new String(getTcsCConverter().convertFromByte(bytes)));
        } else {
            // ISO 8859-1 code set
            result = new String(TcsToCharConverter.getConverter(TcsToCharConverter.ISO_8859_1)
                                .convertFromByte(bytes));
        }
        return result;
    }

    @Override
    public TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(encoderStream, null);
    }

    /**
     * Reads a CORBA.Any from the underlying data stream: its TypeCode
     * followed by its value.
     */
    @Override
    public Any read_any() {
        // The TypeCode comes first because the value's layout depends on it; read_value then
        // consumes exactly the data that TypeCode describes.
        Any any = orb.create_any();
        TypeCodeImpl tc = TypeCodeImpl.readTypeCode(encoderStream, null);
        any.read_value(encoderStream, tc);
        return any;
    }

    /**
     * Fast read optimized version of readAnyOpt
     */
    @Override
    public Object fast_readAnyOpt() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "fast_readAnyOpt:469");
        }

        // The first long is read here, not by readTypeCode, so a collocated cross-reference tag
        // (-16) can be caught; otherwise it is handed to readTypeCode as the start of the
        // TypeCode.
        int tag = read_long();
        if (isCollocated && (tag == -16)) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, Integer.valueOf(tag), CLASS, "fast_readAnyOpt:475");
            }
            COLLOCATED_REF_VALUE ref = new COLLOCATED_REF_VALUE();
            ref.crossRefPointer = read_long();
            return ref;
        }
        // Only valuetype, value box, object reference and abstract interface kinds are accepted;
        // any other kind ends in MARSHAL with nothing further read.
        int kind = TypeCodeImpl.readTypeCode(encoderStream, tag, null).kind().value();
        if (kind == TCKind._tk_value) {
            return fast_read_value();
        } else if (kind == TCKind._tk_value_box) {
            return fast_read_value();
        } else if (kind == TCKind._tk_objref) {
            return read_Object();
        } else if (kind == TCKind._tk_abstract_interface) {
            return fast_read_abstract_interface();
        }
        throw new MARSHAL("Unexpected type in any",
                          1229125810,
                          CompletionStatus.COMPLETED_NO);
    }

    @Override
    public Object readAnyOpt() {
        // Same dispatch as fast_readAnyOpt, but without the collocated tag check and using the
        // non-fast value and abstract interface readers.
        int kind = TypeCodeImpl.readTypeCode(encoderStream, null).kind().value();
        if (kind == TCKind._tk_value) {
            return read_value();
        } else if (kind == TCKind._tk_value_box) {
            return read_value();
        } else if (kind == TCKind._tk_objref) {
            return read_Object();
        } else if (kind == TCKind._tk_abstract_interface) {
            return read_abstract_interface();
        }
        throw new MARSHAL("Unexpected type " + kind + " in any",
                          1229125804,
                          CompletionStatus.COMPLETED_NO);
    }

    @Override
    public org.omg.CORBA.Object read_Object() {
        return read_Object(null);
    }

    // A non-null class that is not an ObjectImpl gets a stub for that
    // class, narrowed to it.
    @Override
    public org.omg.CORBA.Object read_Object(Class anyClass)
    {
        // getIOR supplies the IOR object, which then reads its type ID and profiles from the
        // stream.
        IOR ior = getIOR();
        ior.read(encoderStream);

        if (anyClass != null &&
            !(ObjectImpl.class.isAssignableFrom(anyClass))) {
            // For a DynamicStub class, the first interface it implements is taken as the target
            // type.
            if (DynamicStub.class.isAssignableFrom(anyClass)) {
                anyClass = anyClass.getInterfaces()[0];
            }
            // A stub for the class is built through the cache with the IOR's codebase and type ID,
            // then narrowed to the requested class.
            return (org.omg.CORBA.Object) PortableRemoteObject.narrow(
                       DataValueReader.InterfaceClassToStubClassInfoCache.createNewObjRef(
                           anyClass,
                           ior, ior.getCodebase(), ior.getTypeId(), this),
                       anyClass);
        } else {
            // Null and ObjectImpl subclasses take the generic object reference path.
            return newObjRef(ior, anyClass, null);
        }
    }

    /**
     * Starts the next chunk if the current one ends at the given
     * position.
     */
    protected void check_start_block(int size) {
        // Same test as at the top of alignAndCheck, for callers that pass the position to compare
        // against blockLength.
        if (blockLength == size) { // Signal is set at end of previous block
            blockLength = NO_CHUNK;
            start_block();
        }
    }

    /**
     * Signal beginning of a chunk: in chunk mode, the chunk length is
     * read and turned into the stream position where the chunk ends.
     * If the long read is not a chunk length, the stream is moved back.
     */
    private void start_block() {
        // Outside chunked encoding there are no chunk lengths to read.
        if (!isChunked) {
            return;
        }
        // Cleared before the read so the old chunk end plays no part while the next word is read.
        blockLength = NO_CHUNK;
        // read block length
        blockLength = read_long();
        // Only a positive long below NO_CHUNK is taken as a chunk length. Value tags lie at or
        // above it, and end tags and indirections are negative, so any of those is pushed back
        // unread.
        if (blockLength > 0 && blockLength < NO_CHUNK) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST,
                         "start block" +
                         " index_hex " + Integer.toHexString(get_offset()) +
                         " blocklength_hex " + Long.toHexString(blockLength),
                         CLASS, "start_block585");
            }
            // The length becomes the absolute index where the chunk ends. Example: length 20 read,
            // leaving the index at 48, gives blockLength 68.
            blockLength = blockLength + getBufferIndex();
        } else {
            blockLength = NO_CHUNK;
            skip(-4); // start_block is a peek - resume stream at start
        }
    }

    /**
     * Signal end of a chunk: in chunk mode, the end of the chunk
     * must match the position in the data stream. An exception is
     * thrown when there is a mismatch.
     *
     * exception  MARSHAL: Incorrect chunk length
     */
    @Override
    void end_block() {
        // NO_CHUNK means no chunk is open, so there is nothing to check.
        if (blockLength != NO_CHUNK) {
            // Example: blockLength 68 with index 68 closes the chunk; index 66 or 70 throws, since
            // the chunk was not consumed exactly.
            if (blockLength == getBufferIndex()) {
                blockLength = NO_CHUNK;
            } else {
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + getBufferIndex(),
                                  1229125854,
                                  CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Skip to the end of the chunk containing the value as well as
     * processing any chunks encountered before its end tag. This should
     * only be called with chunking still on.
     */
    private void skipToEndOfValue() {
        // Finish the chunk in progress first so the loop starts on a tag, an end tag or a chunk
        // length.
        if (blockLength != NO_CHUNK) {
            skipToEndOfChunk();
        }
        // Each pass reads one long and classifies it: negatives at or above end_flag end the loop,
        // lower negatives are end tags of deeper values, positives below NO_CHUNK are chunk
        // lengths, larger ones are nested value tags. Example with end_flag -2: tag -1 or -2
        // stops, -3 is skipped.
        while (true) {
            int mark = encoderStream.mark();
            int tag = read_long();
            if (tag < 0 && tag >= end_flag) {
                // Found an end tag of the current or an enclosing nesting level
                encoderStream.reset(mark);
                break;
            } else if (tag < end_flag) {
                // End tag of a more deeply nested value
                continue;
            } else if (tag < NO_CHUNK) {
                // A chunk length, not a value tag: skip the chunk
                encoderStream.reset(mark);

                start_block();
                skipToEndOfChunk();
            } else {
                // A nested value tag: skip its header and its first chunk
                if (RepositoryId.isCodeBasePresent(tag)) {
                    read_codebase_URL();
                }
                switch (RepositoryId.getTypeInfo(tag)) {
                case 0:
                    // Nothing more to do
                    break;
                case 2:
                    // Read past the single repoID
                    read_repositoryId();
                    break;
                case 6:
                    // Read past the repoID list
                    read_repositoryIds();
                    break;
                default:
                    throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag));
                }
                // Only the nested value's first chunk is skipped here; its later chunks and its
                // end tag are met on later passes.
                start_block();
                skipToEndOfChunk();
            }
        }
    }

    /**
     * Skip to the end of the chunk by skipping over any interspersed
     * buffer boundary fragmentation.
     */
    private void skipToEndOfChunk() {
        // Bytes from the position to the chunk end; zero or less means the chunk is already
        // finished.
        int bytesLeftInChunk = (int)(blockLength - getBufferIndex());
        if (bytesLeftInChunk <= 0)
        {
            return;
        }
        // The rest of the chunk lies in this buffer, so a single skip suffices.
        if (bytesLeftInChunk < getSize() - getBufferIndex()) {
            skip(bytesLeftInChunk);
        } else {
            // Otherwise skip buffer by buffer: alignAndCheck with unit 1 fetches the next fragment
            // when the buffer is spent and reports its bytes, capped at what remains. Example: 30
            // bytes left, 10 in the buffer: skip 10, then fetch and skip 20.
            int bytesSkipped = 0;
            int bytesAvailableNow = 0;
            while (bytesSkipped < bytesLeftInChunk) {
                int bytesRemaining = bytesLeftInChunk - bytesSkipped;
                bytesAvailableNow = getSize() - getBufferIndex();
                if (bytesAvailableNow > bytesRemaining) {
                    bytesAvailableNow = bytesRemaining;
                } else {
                    bytesAvailableNow = alignAndCheck(1,bytesRemaining);
                }
                skip(bytesAvailableNow);
                bytesSkipped += bytesAvailableNow;
            }
        }
    }

    public Object read_abstract_interface() {
        return read_abstract_interface(null);
    }

    /**
     * The discriminator octet is 1 for an object reference, read through read_Object, and 0 for a
     * value, read through read_value; any other octet is a MARSHAL.
     */
    @Override
    public Object read_abstract_interface(Class anyClass)
    {
        String methodName = "read_abstract_interface";
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, methodName + ":700");
        }
        // The discriminator tells whether an object reference or a value follows
        byte discriminator = read_octet();
        if (discriminator == 1) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, anyClass == null ? null : anyClass.getName(), CLASS, methodName + ":717");
            }
            return read_Object(anyClass);
        } else if (discriminator == 0) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, anyClass == null ? null : anyClass.getName(), CLASS, methodName + ":722");
            }
            return read_value();
        } else {
            // If called from a readObject method, report inconsistent data
            // instead of a stub/tie mismatch
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String trace = "";
            for (int i = 0; i < 10; i++) {
                trace += stackTrace[i].toString() + "\n\t\t";
            }
            if (trace.contains("readObject")) {
                MARSHAL m2 = new MARSHAL("Data inconsistent" + Integer.toHexString(discriminator) +
                                         " at offset 0x" + Integer.toHexString(get_offset() - 1),
                                         1229125879,
                                         CompletionStatus.COMPLETED_NO);
                Trc.ffdc(m2, CLASS, methodName + ":737");
                throw m2;
            }
            // Offset minus one points back at the discriminator octet just read.
            MARSHAL t = new MARSHAL("Incompatibility between Stub and Tie 0x"
                                    + Integer.toHexString(discriminator)
                                    + " at offset 0x" +
                                    Integer.toHexString(get_offset() - 1),
                                    1229125878,
                                    CompletionStatus.COMPLETED_NO);
            Trc.ffdc(t, CLASS, methodName + ":746");
            throw t;
        }
    }

    /**
     * Reads a Java object from the underlying data stream (interface
     * method).
     */
    @Override
    public Serializable read_value()
    {
        Serializable value;
        boolean popLudclOuter = false;
        // fast_read_value_ludcl returns null for a null tag, a finished value, an indirection
        // target, a collocated reference, or a PendingReadMarker. Only the marker needs the value
        // handler, which uses the valueClass and repositoryIDString that call left in fields.
        if (null != (value = fast_read_value_ludcl()) &&
            value.getClass() == DataValueReader.PendingReadMarker.class) {
            // popLudcl records that a loader was put on the stack for this value, so the outer
            // finally pops it, when isJ9VM is set, even if reading fails.
            popLudclOuter = ((DataValueReader.PendingReadMarker) value).popLudcl;
            try {
                // valueIndirection and prevIsChunked are fields that nested reads overwrite, so
                // this value's tag offset and the enclosing chunk state are saved first.
                int oldValueIndirection = valueIndirection;
                boolean oldPrevIsChunked = prevIsChunked;
                boolean borrowedHandler = false;
                // A handler borrowed from the pool is returned in the finally and the field reset
                // to null; a handler already set is left in place.
                if (null == valueHandler) {
                    borrowedHandler = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }
                try {
                    // The handler continues from the current position, inside the value's open
                    // chunk, and is given the saved tag offset.
                    value = valueHandler.readValue(encoderStream,
                                                   oldValueIndirection,
                                                   valueClass,
                                                   repositoryIDString, null);
                } catch (CancelRequestException e) {
                    // Cancellation passes through unchanged. Other failures become CORBA system
                    // exceptions with the cause attached: OutOfMemoryError becomes NO_MEMORY,
                    // other errors and exceptions become MARSHAL, and NO_IMPLEMENT keeps any
                    // pending ClassNotFoundException as its cause.
                    throw e;
                } catch (NO_IMPLEMENT eNI) {
                    Trc.ffdc(eNI, CLASS, "read_value:781");
                    if (null != classNotFound) {
                        // Preserve ClassNotFound Exception on cause field of NO_IMPLEMENT
                        eNI.initCause(classNotFound);
                        classNotFound = null;
                    }
                    throw eNI;
                } catch (Exception ex) {
                    Trc.ffdc(ex, CLASS, "read_value:788");
                    MARSHAL marshalEx = new MARSHAL("Unable to read value from underlying bridge : " +
                                                    ex.getMessage(),
                                                    1229125782, CompletionStatus.COMPLETED_NO);
                    marshalEx.initCause(ex);
                    throw marshalEx;
                } catch (OutOfMemoryError err) {
                    Trc.ffdc(err.toString(), CLASS, "read_value:796");
                    NO_MEMORY memoryEx = new NO_MEMORY(
                                             "Unable to read value from underlying bridge : " +
                                             err.getMessage(),
                                             1229126017, CompletionStatus.COMPLETED_NO);
                    memoryEx.initCause(err);
                    throw memoryEx;
                } catch (Error err) {
                    Trc.ffdc(err.toString(), CLASS, "read_value:804");
                    MARSHAL marshalEx = new MARSHAL("Unable to read value from underlying bridge : " +
                                                    err.getMessage(),
                                                    1229125783, CompletionStatus.COMPLETED_NO);
                    marshalEx.initCause(err);
                    throw marshalEx;
                } finally {
                    if (borrowedHandler) {
                        ValueHandlerPool.returnValueHandler(valueHandler);
                        valueHandler = null;
                    }
                }
                // Restored so the cache entry is keyed by this value's tag rather than a nested
                // one. Example: tag at 200, a nested field value at 260 moves valueIndirection to
                // 260; the entry still goes under 200.
                valueIndirection = oldValueIndirection;
                addToValueCache(value);
                // The saved enclosing chunk state is restored after this value's end tag has been
                // consumed.
                post_fast_read_value (oldPrevIsChunked);
            } finally {
                if (popLudclOuter && isJ9VM) {
                    popLUDCL();
                }
            }
        }
        // else we get a value back when we can return it immediately
        return value;
    }

    /**
     * Reads the tag and header of a value expected as anyClass. It returns null, a collocated
     * reference, an indirection target, a value read here (wide string, class or IDL value) or a
     * PendingReadMarker. On the marker path the chunk stays open and read_value closes it through
     * post_fast_read_value.
     */
    private Serializable fast_read_value_ludcl(Class anyClass)
    {
        int valuetag = readValueTag();
        DataValueReader.PendingReadMarker marker = new DataValueReader.PendingReadMarker();
        if (valuetag == 0) {
            return null;
        }

        // get_offset is now just past the tag: the base for an indirection offset and, minus four,
        // the tag's own offset.
        int streamIndex = get_offset();

        // On a collocated stream, tag -16 is followed by a cross-reference pointer instead of a
        // value.
        if (isCollocated && (valuetag == -16)) {
            DataValueReader.COLLOCATED_REF_VALUE ret;
            ret = new DataValueReader.COLLOCATED_REF_VALUE();
            ret.crossRefPointer = read_long();
            return ret;
        }

        // Tag -1 is an indirection: the next long is an offset relative to its own position,
        // resolved from valueCache.
        if (valuetag == -1) {
            return readIndirection(streamIndex);
        }

        // A value tag cannot start with the octet 0x00 or 0x01
        byte firstOctet = (byte) ((valuetag >> 24) & 0xFF);
        // Example: a tag of 0x00000040 has first octet 0x00 and is rejected here.
        if (firstOctet == 0x0 || firstOctet == 0x01) {
            // If called from a readObject method, report inconsistent data
            // instead of a stub/tie mismatch
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String trace = "";
            for (int i = 0; i < 10; i++) {
                trace += stackTrace[i].toString() + "\n\t\t";
            }
            if (trace.contains("readObject")) {
                MARSHAL m2 = new MARSHAL("Data inconsistent" + Integer.toHexString(valuetag) +
                                         " at offset 0x" + Integer.toHexString(get_offset() - 4),
                                         1229125879,
                                         CompletionStatus.COMPLETED_NO);
                Trc.ffdc(m2, CLASS, "fast_read_value_ludcl(Class):876");
                throw m2;
            }
            MARSHAL t = new MARSHAL("Incompatibility between Stub and Tie 0x"
                                    + Integer.toHexString(valuetag)
                                    + " at offset 0x" +
                                    Integer.toHexString(get_offset() - 4),
                                    1229125878,
                                    CompletionStatus.COMPLETED_NO);
            Trc.ffdc(t, CLASS, "fast_read_value_ludcl(Class):886");
            throw t;
        }

        // streamIndex now holds the tag's offset, the key under which the value is cached.
        streamIndex -= 4;
        valueIndirection = streamIndex;
        String anyClassRepId = null;
        if (anyClass != null) {
            // anyClass's repository ID stands in when the tag carries no type information and is
            // compared with the stream's ID further down.
            anyClassRepId = RepositoryId.createForAnyType(anyClass,
                false, this.getPartnerMajor(), this.getPartnerMinor() );
        }
        // prevIsChunked and savedIsChunked keep the enclosing value's chunk mode; isChunked then
        // takes this value's mode from the tag's chunk bit.
        prevIsChunked = isChunked;
        boolean savedIsChunked = isChunked;

        isChunked = RepositoryId.isChunkedEncoding(valuetag);
        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valuetag))
        {
            // The codebase URL precedes the type information
            codebase = read_codebase_URL();
        }
        // Type information 0 means no ID, 2 a single repository ID, 6 a list of which only the
        // first is used; any other value is a MARSHAL.
        switch (RepositoryId.getTypeInfo(valuetag))
        {
        case 0:
                if (anyClass != null) {
                    repositoryIDString = anyClassRepId;
                } else {
                    throw new MARSHAL ("Missing repId in RMI valuetype encoding" ,
                        1229125784, CompletionStatus.COMPLETED_NO);
                }
                break;
        case 2:
            repositoryIDString = read_repositoryId();
            break;
        case 6:
            repositoryIDString = read_repositoryIds();
            break;
        default:
            throw new MARSHAL("Undefined type information value in value_tag", 1229125785, CompletionStatus.COMPLETED_NO);
        }
        // Opens the value's first chunk, or pushes back the next word if it is not a chunk length.
        start_block();

        // Change based on chunking mode
        if (useOldNestingDepths()) {
            // Older nesting rules lower end_flag for every value, newer ones only for chunked
            // values; readEndTag raises it under the same rule, so each lowering is paired with
            // one raise.
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            }
        }

        Object value;
        // Wide string boxes and class descriptors are read directly; everything else resolves a
        // class first.
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            value = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            value = readClass(streamIndex);
        } else {
            // MPO:2.0 is followed by a wide-string class name; the class is loaded with the
            // stream's loader and the marker hands the body to the value handler.
            if (repositoryIDString.equals("MPO:2.0")) {

                String fqcn = read_wstring();

                try {
                    marker.popLudcl = true;
                    // pushLUDCL runs only when peekLUDCL finds the stack empty; popLudcl was set
                    // before the load so read_value pops afterwards.
                    if (null==peekLUDCL())
                        pushLUDCL(latestUserDefinedLoader(),false);
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    return marker;
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e,CLASS, "fast_read_value_ludcl(Class):960");
                    // The marker never reaches read_value on this throw, so its pop is done here.
                    if (isJ9VM)
                        popLUDCL();
                    throw new MARSHAL(e.getMessage());
                }
            } else if (repositoryIDString.equals("SPO:2.0")) {

                // SPO:2.0 needs no class: the handler reads with a null valueClass and any earlier
                // ClassNotFoundException is cleared.
                valueClass = null;
                classNotFound = null;
                return  marker;
            }
            if (repositoryIDString.startsWith(RepositoryId
                    .getKValuePrefix()) && isJ9VM) {
                // in the J9 ORB we have to simulate entering LUDCL on deserialisation
                marker.popLudcl = true;
                if (null==peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(),false);
            }

            RepositoryId repId = RepositoryId.get(repositoryIDString);
            // Starts from the caller's class; the branches below may replace it.
            valueClass = anyClass;

            // optimize encoding of proxies using inlined repository IDs
            boolean tryNext = false;
            // Proxy IDs build a proxy class from the sending context. A ClassNotFoundException
            // there sets tryNext, so the handler still gets the marker instead of a MARSHAL; other
            // exceptions only clear valueClass.
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception ee) {
                    valueClass = null;
                    if (ee instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) ee;
                        tryNext = true;
                    }
                    // This is not an error
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, ee, CLASS, "fast_read_value_ludcl(Class):996");
                    }
                }
            } else if (valueClass == null && repId.isIDLType()) {
                // With no expected class, an IDL repository ID is read through its value factory.
                value = readFactoryValue (streamIndex, repositoryIDString,
                                          valueClass, codebase);
            } else if ( (valueClass == null) ||
                        (anyClassRepId.equals(repositoryIDString) == false) ) {
                // A lookup runs when no class was given or the stream names a different type than
                // anyClass; a failure is kept in classNotFound and decides the outcome below.
                try {
                    valueClass = repId.getClassFromType(valueClass, codebase,
                                                        streamClassLoader,
                                                        this.getPartnerMajor(),
                                                        this.getPartnerMinor());
                } catch (ClassNotFoundException e) {
                    classNotFound = e;
                    // Not an error
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value_ludcl(Class):1011");
                    }
                }
            }

            // IDL entities are read here; anything else is left to the value handler
            if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {
                // readIDLValue chooses helper, factory or boxed helper from the class; a class was
                // found, so any stored ClassNotFoundException is cleared.
                value = readIDLValue(streamIndex, repositoryIDString, valueClass, codebase);
                classNotFound = null;
            } else if (classNotFound != null && tryNext == false) {
                // The pop is done here because no marker reaches read_value on this path.
                if (marker.popLudcl && isJ9VM)
                    popLUDCL();
                Trc.ffdc(classNotFound,CLASS, "fast_read_value_ludcl(Class):1026");
                MARSHAL marshalEx = new MARSHAL(
                    "Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(),
                    1229125786, CompletionStatus.COMPLETED_MAYBE);
                marshalEx.initCause(classNotFound);
                throw marshalEx;
            } else {
                // The value handler will read the body using valueClass and repositoryIDString
                // from the fields.
                return marker;
            }
        }
        // Only values read here reach this point: cached under their tag offset, then closed with
        // the end tag and the enclosing chunk mode restored.
        addToValueCache(value);
        post_fast_read_value2 (savedIsChunked);

        // returning read value
        return (Serializable) value;
    }

    /**
     * Same flow as the overload with a class, for read_value(): type information 0 takes the ID
     * from RepositoryId.createForAnyType(null), every non-proxy ID is looked up from the stream
     * alone, and failures are logged as warnings.
     */
    private Serializable fast_read_value_ludcl()
    {
        int valuetag = readValueTag();
        DataValueReader.PendingReadMarker marker = new DataValueReader.PendingReadMarker();
        if (valuetag == 0) {
            return null;
        }

        int streamIndex = get_offset();

        if (isCollocated && (valuetag == -16)) {
            DataValueReader.COLLOCATED_REF_VALUE ret;
            ret = new DataValueReader.COLLOCATED_REF_VALUE();
            ret.crossRefPointer = read_long();
            return ret;
        }

        if (valuetag == -1) {
            return readIndirection(streamIndex);
        }

        // A value tag cannot start with the octet 0x00 or 0x01
        byte firstOctet = (byte) ((valuetag>>24)&0xFF);
        if (firstOctet == 0x0 || firstOctet== 0x01) {
            // If called from a readObject method, report inconsistent data
            // instead of a stub/tie mismatch
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String trace = "";
            for(int i=0; i<10; i++) {
                trace += stackTrace[i].toString()+ "\n\t\t";
            }
            if (trace.contains("readObject")) {
                MARSHAL m2 = new MARSHAL("Data inconsistent" + Integer.toHexString(valuetag) +
                    " at offset 0x" + Integer.toHexString(get_offset()-4),
                1229125879,
                CompletionStatus.COMPLETED_NO);
                Trc.ffdc (m2, CLASS, "fast_read_value_ludcl:1092");
                throw m2;
            }
            throw new MARSHAL("Incompatibility between Stub and Tie 0x"
                + Integer.toHexString(valuetag)
                + " at offset 0x" +
                Integer.toHexString(get_offset()-4),
                1229125878,
                CompletionStatus.COMPLETED_NO);
        }

        streamIndex -= 4;
        valueIndirection = streamIndex;
        prevIsChunked = isChunked;
        boolean savedIsChunked = isChunked;

        isChunked = RepositoryId.isChunkedEncoding(valuetag);
        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valuetag))
        {
            // The codebase URL precedes the type information
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(valuetag))
        {
            case 0:
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;
            case 2:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(valuetag), 1229125789, CompletionStatus.COMPLETED_NO);
        }
        start_block();

        // Change based on chunking mode
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            }
        }

        Object value;
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            value = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            value = readClass(streamIndex);
        } else {
            if (repositoryIDString.equals("MPO:2.0")) {

                String fqcn = read_wstring();

                try {
                    marker.popLudcl = true;
                    if (null==peekLUDCL())
                        pushLUDCL(latestUserDefinedLoader(),false);
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    return marker;
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e,CLASS, "fast_read_value_ludcl:1161");
                    // The marker never reaches read_value on this throw, so its pop is done here.
                    if (isJ9VM)
                        popLUDCL();
                    throw new MARSHAL(e.getMessage());
                }
            } else if (repositoryIDString.equals("SPO:2.0")) {

                    valueClass = null;
                    classNotFound = null;
                    return  marker;
            }
            if(repositoryIDString.startsWith(RepositoryId
                    .getKValuePrefix()) && isJ9VM) {
                // in the J9 ORB we have to simulate entering LUDCL on deserialisation
                marker.popLudcl = true;
                if (null==peekLUDCL())
                    pushLUDCL(latestUserDefinedLoader(),false);
            }

            RepositoryId repId = RepositoryId.get(repositoryIDString);
            // optimize encoding of proxies using inlined repository IDs
            boolean tryNext = false;
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception ee) {
                    Trc.warn(ee,CLASS, "fast_read_value_ludcl:1184");
                    valueClass = null;
                    if (ee instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) ee;
                        tryNext = true;
                    }
                }
            } else {
                try {
                    valueClass = repId.getClassFromType(codebase, streamClassLoader);
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e,CLASS, "fast_read_value_ludcl:1198");
                }
            }

            // IDL entities and IDL types are read here; anything else is left to the value handler
            if ((valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) || repId.isIDLType()) {
                // An IDL repository ID is read here even when no class was found; readIDLValue
                // then uses the helper for the ID.
                value = readIDLValue(streamIndex, repositoryIDString ,valueClass, codebase);
                classNotFound = null;
            } else if (classNotFound != null && tryNext == false) {
                if (marker.popLudcl && isJ9VM)
                    popLUDCL();
                Trc.ffdc(classNotFound,CLASS, "fast_read_value_ludcl:1213");
                MARSHAL marshalEx = new MARSHAL(
                    "Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(),
                    1229125786, CompletionStatus.COMPLETED_MAYBE);
                marshalEx.initCause(classNotFound);
                throw marshalEx;
            } else {
                return marker;
            }
        }
        addToValueCache(value);
        post_fast_read_value2 (savedIsChunked);

        // returning read value
        return (Serializable) value;
    }

    /**
     * Reads a Java object from the underlying data stream, returning
     * PENDING_READ when the value has to be read by the value handler.
     */
    @Override
    public Serializable fast_read_value() {
        // Mirrors fast_read_value_ludcl() without the loader stack handling or the first-octet
        // check, and returns the shared PENDING_READ instead of a marker.
        int valuetag = readValueTag();
        if (valuetag == 0) {
            return null;
        }

        int streamIndex = get_offset();

        if (isCollocated && (valuetag == -16)) {
            DataValueReader.COLLOCATED_REF_VALUE ret;
            ret = new DataValueReader.COLLOCATED_REF_VALUE();
            ret.crossRefPointer = read_long();
            return ret;
        }

        if (valuetag == -1) {
            return readIndirection(streamIndex);
        }

        streamIndex -= 4;
        valueIndirection = streamIndex;
        prevIsChunked = isChunked;
        boolean savedIsChunked = isChunked;

        isChunked = RepositoryId.isChunkedEncoding(valuetag);
        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valuetag))
        {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(valuetag))
        {
            case 0:
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;
            case 2:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(valuetag), 1229125789, CompletionStatus.COMPLETED_NO);
        }
        start_block();

        // Change based on chunking mode
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            }
        }

        Object value;
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            value = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            value = readClass(streamIndex);
        } else {
            if (repositoryIDString.equals("MPO:2.0")) {
                String fqcn = read_wstring();
                try {
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    // The caller reads the body with the value handler using valueClass.
                    return PENDING_READ;
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e,CLASS, "fast_read_value:1311");
                    // The failed load is also kept in classNotFound before MARSHAL is thrown.
                    throw new MARSHAL(e.getMessage());
                }
            } else if (repositoryIDString.equals("SPO:2.0")) {

                valueClass = null;
                classNotFound = null;
                return PENDING_READ;
            }

            RepositoryId repId = RepositoryId.get(repositoryIDString);
            // optimize encoding of proxies using inlined repository IDs
            boolean tryNext = false;
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception ee) {
                    Trc.warn(ee,CLASS, "fast_read_value:1328");
                    valueClass = null;
                    if (ee instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) ee;
                        tryNext = true;
                    }
                }
            } else {
                try {
                    valueClass = repId.getClassFromType(codebase, streamClassLoader);
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e,CLASS, "fast_read_value:1352");
                }
            }

            // IDL entities and IDL types are read here; anything else is left to the value handler
            if ((valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) || repId.isIDLType()) {
                value = readIDLValue(streamIndex, repositoryIDString ,valueClass, codebase);
                classNotFound = null;
            } else if (classNotFound != null && tryNext == false) {
                Trc.ffdc(classNotFound,CLASS, "fast_read_value:1366");
                MARSHAL marshalEx = new MARSHAL(
                    "Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(),
                    1229125786, CompletionStatus.COMPLETED_MAYBE);
                marshalEx.initCause(classNotFound);
                throw marshalEx;
            } else {
                return PENDING_READ;
            }
        }
        addToValueCache(value);
        // Values read here are complete, so the value is closed without skipping anything.
        post_fast_read_value2(savedIsChunked);

        // returning read value
        return (Serializable) value;
    }

    @Override
    public void addToValueCache(Object value) {
        // Keys by valueIndirection, so callers set it to the tag offset of the value being cached
        // before calling.
        addToValueCache(valueIndirection, value);
    }

    @Override
    public void addToValueCache(int offset, Object value) {
        // Null values are not cached, so a later indirection to that offset finds no entry.
        if (null != value) {
            valueCache.put(offset, value);
            // For collocated calls, the original object recorded for this offset is mapped to its
            // copy in deepCopyMap.
            if (isCollocated) {
                Object initial = serializedFieldsInfo.get(offset);
                if (initial != null) {
                    deepCopyMap.put(initial, value);
                }
            }
        }
    }

    @Override
    public void post_fast_read_value(boolean savedIsChunked) {
        // Closes a value read by the value handler: skips unread chunk data when chunked, checks
        // the chunk end, consumes the end tag, restores the enclosing chunk mode and opens any
        // following chunk.
        try {
            if (isChunked)
            {
                skipToEndOfValue();
            }
            end_block();
            readEndTag();
            isChunked = savedIsChunked;
            start_block();
        } catch (MARSHAL ex) {
            // That minor code comes from alignAndCheck and availableData running out of data,
            // which here only means the value ended the stream.
            if (ex.minor == 1330446344) {
                // Reaching the end of the stream once the value has been
                // fully read is not an error.
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "End of stream after object is fully read :",
                             ex.getMessage(), CLASS, "fast_read_value:1427");
                }
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void post_fast_read_value2(boolean savedIsChunked) {
        // Same closing steps without the skip, for values whose data was read here in full.
        end_block();
        readEndTag();
        isChunked = savedIsChunked;
        start_block();
    }

    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }

    @Override
    public Object fast_read_abstract_interface(Class anyClass) {
        // Any nonzero discriminator means an object reference; zero means a value.
        if (read_boolean()) {
            return read_Object(anyClass);
        }
        return fast_read_value();
    }

    /**
     * Reads a Java object of the specified type from the underlying
     * data stream, returning PENDING_READ when the value has to be read
     * by the value handler.
     */
    @Override
    public Serializable fast_read_value(Class anyClass)
    {
        // Class-aware version of fast_read_value: type information 0 takes anyClass's repository
        // ID, a missing class with an IDL repository ID goes to the value factory, and a lookup
        // runs only when anyClass is null or names a different type.
        int valuetag = readValueTag();
        if (valuetag == 0) {
            return null;
        }
        int streamIndex = get_offset();

        if (isCollocated && (valuetag == -16)) {
            DataValueReader.COLLOCATED_REF_VALUE ret;
            ret = new DataValueReader.COLLOCATED_REF_VALUE();
            ret.crossRefPointer = read_long();
            return ret;
        }

        if (valuetag == -1) {
            return readIndirection(streamIndex);
        }

        streamIndex -= 4;
        valueIndirection = streamIndex;
        String anyClassRepId = null;

        if (anyClass != null) {
            anyClassRepId = RepositoryId.createForAnyType(anyClass,
                false, this.getPartnerMajor(), this.getPartnerMinor() );

        }

        prevIsChunked = isChunked;
        boolean savedIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(valuetag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valuetag))
        {
            codebase = read_codebase_URL();
        }

        switch (RepositoryId.getTypeInfo(valuetag))
        {

            case 0:
                if (anyClass != null) {
                    repositoryIDString = anyClassRepId;
                } else {
                    throw new MARSHAL ("Missing repId in RMI valuetype encoding" ,
                        1229125784, CompletionStatus.COMPLETED_NO);
                }

                break;

            case 2:
                repositoryIDString = read_repositoryId();

                break;
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag", 1229125785, CompletionStatus.COMPLETED_NO);
        }
        start_block();

        // Change based on chunking mode
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked) {
                end_flag--;
            }
        }
        Object value;
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            value = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            value = readClass(streamIndex);
        } else {
            if (repositoryIDString.equals("MPO:2.0")) {
                String fqcn = read_wstring();
                try {
                    valueClass = Util.loadClass(fqcn, null, streamClassLoader);
                    return PENDING_READ;
                } catch (ClassNotFoundException e) {
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e,CLASS, "fast_read_value:1566");
                    throw new MARSHAL(e.getMessage());
                }
            } else if (repositoryIDString.equals("SPO:2.0")) {
                valueClass = null;
                return PENDING_READ;
            }
            RepositoryId repId = RepositoryId.get(repositoryIDString);
            // The caller's class is the starting point; a proxy ID or a differing repository ID
            // replaces it below.
            valueClass = anyClass;

            boolean tryNext = false;
            if (repId.isProxy()) {
                // optimize encoding of proxies using inlined repository IDs
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception ee) {
                    valueClass = null;
                    if (ee instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) ee;
                        tryNext = true;
                    }
                    // This is not an error.
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, ee, CLASS, "fast_read_value:1596");
                    }
                }
            } else if (valueClass == null && repId.isIDLType()) {
                value = readFactoryValue (streamIndex, repositoryIDString,
                                          valueClass, codebase);
            } else if ( (valueClass == null) ||
                        (anyClassRepId.equals(repositoryIDString) == false) ) {
                try {
                    valueClass = repId.getClassFromType(valueClass, codebase, streamClassLoader, this.getPartnerMajor(), this.getPartnerMinor());
                } catch (ClassNotFoundException e) {
                    classNotFound = e;
                    // Not an error
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e, CLASS, "fast_read_value:1621");
                    }
                }
            }

            // IDL entities are read here; anything else is left to the value handler
            if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {
                value = readIDLValue(streamIndex, repositoryIDString ,valueClass, codebase);
                classNotFound = null;
            } else if (classNotFound != null && tryNext == false) {
                Trc.ffdc(classNotFound,CLASS, "fast_read_value:1634");
                MARSHAL marshalEx = new MARSHAL(
                    "Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(),
                    1229125786, CompletionStatus.COMPLETED_MAYBE);
                marshalEx.initCause(classNotFound);
                throw marshalEx;
            } else {
                return PENDING_READ;
            }

        }
        addToValueCache(value);
        post_fast_read_value2 (savedIsChunked);

        // returning read value
        return (Serializable) value;
    }

    /**
     * Reads a Java object of the specified type from the underlying
     * data stream (interface method).
     */
    @Override
    public Serializable read_value(Class anyClass) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, anyClass, CLASS, "read_value:1654");
        }
        Object value;
        boolean popLudclOuter = false;
        // Same handler path as read_value(), driven by fast_read_value_ludcl(anyClass).
        if (null != (value = fast_read_value_ludcl(anyClass)) &&
            value.getClass() == DataValueReader.PendingReadMarker.class) {
            popLudclOuter = ((DataValueReader.PendingReadMarker) value).popLudcl;
            try {
                int oldValueIndirection = valueIndirection;
                boolean oldPrevIsChunked = prevIsChunked;
                boolean borrowedHandler = false;

                if (null == valueHandler) {
                    borrowedHandler = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }
                try {
                    value = valueHandler.readValue(encoderStream,
                                                   oldValueIndirection,
                                                   valueClass,
                                                   repositoryIDString, null);
                } catch (CancelRequestException e) {
                    throw e;
                } catch (NO_IMPLEMENT eNI) {
                    Trc.ffdc(eNI, CLASS, "read_value:1680");
                    if (null != classNotFound) {
                        // Preserve ClassNotFound Exception on cause field of NO_IMPLEMENT
                        eNI.initCause(classNotFound);
                        classNotFound = null;
                    }
                    throw eNI;
                } catch (Exception ex) {
                    Trc.ffdc(ex, CLASS, "read_value:1687");
                    MARSHAL marshalEx = new MARSHAL("Unable to read value from underlying bridge : " +
                                                    ex.getMessage(),
                                                    1229125786, CompletionStatus.COMPLETED_NO);
                    marshalEx.initCause(ex);
                    throw marshalEx;
                } catch (OutOfMemoryError err) {
                    Trc.ffdc(err.toString(), CLASS, "read_value:1695");
                    NO_MEMORY memoryEx = new NO_MEMORY(
                                             "Unable to read value from underlying bridge : " +
                                             err.getMessage(),
                                             1229126018, CompletionStatus.COMPLETED_NO);
                    memoryEx.initCause(err);
                    throw memoryEx;
                } catch (Error err) {
                    Trc.ffdc(err.toString(), CLASS, "read_value:1703");
                    MARSHAL marshalEx = new MARSHAL("Unable to read value from underlying bridge : " +
                                                    err.getMessage(),
                                                    1229125787, CompletionStatus.COMPLETED_NO);
                    marshalEx.initCause(err);
                    throw marshalEx;
                } finally {
                    if (borrowedHandler) {
                        ValueHandlerPool.returnValueHandler(valueHandler);
                        valueHandler = null;
                    }
                }
                valueIndirection = oldValueIndirection;
                addToValueCache(value);
                post_fast_read_value (oldPrevIsChunked);
            } finally {
                if (popLudclOuter && isJ9VM) {
                    popLUDCL();
                }
            }
        }
        // else we get a value back when we can return it immediately
        if (null != value && anyClass != null && !anyClass.isAssignableFrom(value.getClass())) {
            // A value not assignable to anyClass, such as one whose class came from another
            // loader, is only recorded by FFDC with both loaders; it is still returned.
            Trc.ffdc("returning " + value.getClass().getName() +
            ", CL:" + value.getClass().getClassLoader() + " is not assignable to:" +
                anyClass.getName() + ", CL:" + anyClass.getClassLoader(),
                                                              CLASS,
                                                              "read_value:1737");
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, (null == value) ? null : value.getClass().getName(), CLASS, "read_value:1743");
        }
        return (Serializable) value;
    }

    /*
     * Reads a boxed value with the given helper, or with the helper
     * for the repository ID found in the stream if that differs.
     */
    @Override
    public Serializable read_value(BoxedValueHelper helper) {
        // Tag 0 is null and -1 an indirection, as in the other readers.
        int valuetag = readValueTag();
        if (valuetag == 0) {
            return null;
        }

        int streamIndex = get_offset();

        if (valuetag == -1) {
            return readIndirection(streamIndex);
        }

        String repositoryIDString = null;
        streamIndex -= 4;
        valueIndirection = streamIndex;

        boolean savedIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(valuetag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valuetag))
        {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(valuetag))
        {
            case 0:
                break;
            case 2:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString =  read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(valuetag), 1229125788, CompletionStatus.COMPLETED_NO);
        }

        // Type information 0 keeps the given helper; a stream ID that differs from helper.get_id()
        // selects the helper Utility.getHelper finds for that ID and codebase.
        if (repositoryIDString != null && !repositoryIDString.equals(helper.get_id())) {
            helper = Utility.getHelper (null, codebase, repositoryIDString);
        }
        start_block();

        // Change based on chunking mode
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked)
            {
                end_flag--;
            }
        }

        // The helper reads the boxed content from the open chunk; the value is then cached and
        // closed like any value read here.
        Object value = helper.read_value (encoderStream);
        addToValueCache(value);
        post_fast_read_value2 (savedIsChunked);

        return (Serializable) value;
    }


    /*
     * Reads the state of the given value from the underlying data
     * stream.
     */
    @Override
    public Serializable read_value(Serializable value) {
        // Registered under the current valueIndirection before its state is read, so an
        // indirection inside that state back to this value resolves.
        addToValueCache(value);
        // Values of other kinds are returned without reading anything from the stream.
        if (value instanceof StreamableValue) {
            ((StreamableValue)value)._read (encoderStream);
        } else if (value instanceof CustomValue) {
            ((CustomValue)value).unmarshal (encoderStream);
        }
        return value;
    }

    /**
     * Reads a value through its value factory, using the given
     * repository ID when the stream carries none.
     */
    @Override
    public Serializable read_value(String defaultRepId) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, defaultRepId, CLASS, "read_value1835");
        }
        // The stream's repository ID wins; defaultRepId is used only when the tag carries no type
        // information.
        int valuetag = readValueTag();
        if (valuetag == 0) {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, defaultRepId, CLASS, "read_value1839");
            }
            return null;
        }

        int streamIndex = get_offset();

        if (valuetag == -1) {
            Serializable value = readIndirection(streamIndex);
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, defaultRepId, CLASS, "read_value1847");
            }
            return value;
        }

        String repositoryIDString = null;
        streamIndex -= 4;
        valueIndirection = streamIndex;

        boolean savedIsChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(valuetag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valuetag)) {
            codebase = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(valuetag))
        {
            case 0:
                repositoryIDString = defaultRepId;
                break;
            case 2:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString =  read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag0x" + Integer.toHexString(valuetag), 1229125781, CompletionStatus.COMPLETED_NO);
        }
        start_block();

        // Change based on chunking mode
        if (useOldNestingDepths()) {
            end_flag--;
        } else {
            if (isChunked)
            {
                end_flag--;
            }
        }

        // A null class lets Utility.getFactory choose the factory by repository ID and codebase.
        Object value = readFactoryValue(streamIndex, repositoryIDString, null, codebase);
        addToValueCache(value);
        post_fast_read_value2 (savedIsChunked);
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, defaultRepId, CLASS, "read_value1892");
        }
        // returning read value
        return (Serializable) value;
    }

    /**
     * Reads a CDR string's length and bytes and returns them without the terminating null.
     * Example: length 6 means five bytes and a null octet; length 1 gives an empty array.
     */
    public final byte[] readBytesForString(boolean allowNull)
    {
        // If the length of the string is -1, this is an indirection.
        int length = read_long();
        // Only when allowNull is true does -1 mean an indirection, and the length field's offset is
        // then recorded.
        if (allowNull) {
            if (length == -1) {
                return null;
            } else {
                stringIndirection = get_offset() - 4;           // save last strings start offset for add to store method
            }
        }

        // A zero length reads as the empty string, with no terminating octet consumed.
        if (length == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        // Other negative lengths, including -1 when indirections are not allowed, are rejected.
        if (length < 0) {
            throw new MARSHAL("Invalid string length " + length);
        }

        // Size of byte array is length minus null termination byte
        byte[] bytes = readOctets(length - 1);
        read_octet(); // Read null termination
        return bytes;
    }

    /**
     * Reads the given number of octets, growing the array as the data
     * arrives rather than allocating the announced size up front.
     */
    private byte[] readOctets(int count) {
        byte[] bytes = new byte[0];
        int done = 0;
        while (done < count) {
            // Each step is at least the bytes in the buffer now, at least one and at least the
            // amount read so far, so the array grows with the data. Example: count 10, 3 bytes
            // buffered: first size 3; next buffer holds 100, so size becomes min(10, 103) = 10.
            int step = Math.max(Math.max(getSize() - getBufferIndex(), 1), done);
            int size = (int) Math.min((long) count, (long) done + step);
            bytes = Arrays.copyOf(bytes, size);
            // Fills only the new tail of the array, from done onward.
            read_octet_array(bytes, done, size - done);
            done = size;
        }
        return bytes;
    }

    /**
     * Grows the character array to hold at least the needed number of
     * characters, never beyond the total.
     */
    private static char[] growChars(char[] chars, int needed, int total) {
        // Example: length 0, needed 3, total 10 gives 3; then needed 5 gives max(5, 6) = 6; total
        // caps all growth. Long arithmetic keeps the doubling from overflowing.
        if (needed <= chars.length) {
            return chars;
        }
        int size = (int) Math.min((long) total, Math.max((long) needed, 2L * chars.length));
        return Arrays.copyOf(chars, size);
    }

    public final byte[] readClassName(boolean allowNull)
    {
        // If the length of the string is -1, this is an indirection.
        int length = read_long();
        // Lengths above 128000 are rejected; below that, unlike readBytesForString, the array is
        // allocated at the announced size at once.
        if (length > 128000) {
            MARSHAL t = new MARSHAL("Trying to allocate byte array with length = "
                                   + length,
                                   1229125879,
                                   CompletionStatus.COMPLETED_NO);
            Trc.ffdc(t, CLASS, "readClassName:1947");
            throw t;
        }

        // Same indirection rule and offset recording as readBytesForString.
        if (allowNull) {
            if (length == -1) {
                return null;
            } else {
                stringIndirection = get_offset() - 4;           // save last strings start offset for add to store method
            }
        }

        if (length == 0) {
            return EMPTY_BYTE_ARRAY;
        }

        // Size of byte array is length minus null termination byte
        byte[] bytes = new byte[length - 1];
        read_octet_array(bytes, 0, length - 1);
        read_octet(); // Read null termination
        return bytes;
    }

    /**
     * Reads a Java Class from the underlying data stream.
     */
    private Class readClass(int streamIndex) throws MARSHAL {
        Class cls = Utility.readClassValue(encoderStream);
        // Reset to the tag offset after the read so the caller caches the class there.
        valueIndirection = streamIndex;
        return cls;
    }

    private Object readFactoryValue (int streamIndex,
                                     String repositoryIDString,
                                     Class currentClass,
                                     String codebase)
    {
        // The factory reads the value, nested values included, which can move valueIndirection; it
        // is reset to this value's tag offset for the cache.
        Object value = Utility.getFactory(currentClass, codebase, orb, repositoryIDString).read_value(encoderStream);
        valueIndirection = streamIndex;
        return value;
    }

    /**
     * Parameter list of the static read(InputStream) method looked up on helper classes.
     */
    private static final Class[] argTypes = {InputStream.class};
    private static final long serialVersionUID = 0L;

    /**
     * Special case for reading boxed IDLEntity types, i.e. those which do not extend
     * either CustomValue, StreamableValue, or ValueBase. The value is read by the
     * static read method of the type's helper class.
     */
    private Object readBoxedIDLEntity (Class currentClass, String codebase) {
        try {
            final ClassLoader cl = (currentClass == null) ? null : currentClass.getClassLoader();
            // The helper is named after the value class with Helper appended and loaded through
            // the class's loader and the codebase. Example: a boxed type a.B uses a.BHelper.
            final String className = currentClass.getName() + "Helper";
            final Class helperClass = Utility.loadClassForClass(className, codebase, cl, currentClass, cl);

            // The method lookup runs in a privileged block; a failed lookup arrives as
            // PrivilegedActionException and is unwrapped into MARSHAL.
            Method read = (Method) AccessController
                                   .doPrivileged(new PrivilegedExceptionAction() {
                 public Object run() throws NoSuchMethodException {
                     return helperClass.getMethod("read", argTypes);
                 }
             });

            // Static method, so the target is null; the single argument is this reader's stream.
            return read.invoke(null, new Object[] {encoderStream});
        } catch (ClassNotFoundException e) {
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2036");
            MARSHAL x = new MARSHAL(e.getMessage(),
                                        1229125790,
                                        CompletionStatus.COMPLETED_NO);
            x.initCause(e);
            throw x;
        } catch (PrivilegedActionException e) {
            Exception e1 = e.getException();
            Trc.ffdc(e1, CLASS, "readBoxedIDLEntity:2044");
            MARSHAL x = new MARSHAL(e1.getMessage(),
                                        1229125791,
                                        CompletionStatus.COMPLETED_NO);
            x.initCause(e1);
            throw x;
        } catch (IllegalAccessException e) {
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2051");
            MARSHAL x = new MARSHAL(e.getMessage(),
                                        1229125792,
                                        CompletionStatus.COMPLETED_NO);
            x.initCause(e);
            throw x;
        } catch (InvocationTargetException e) {
            // Failures inside the helper's read arrive wrapped; the cause is unwrapped, logged and
            // attached to the MARSHAL.
            Throwable realEx = e.getTargetException();
            // Any ThreadDeath is rethrown as it is
            if (realEx instanceof ThreadDeath) {
                throw (ThreadDeath)realEx;
            } else if (realEx instanceof Exception) {
                Trc.ffdc(realEx, CLASS, "readBoxedIDLEntity:2062");
            } else {
                Trc.warn(realEx.getMessage(), CLASS, "readBoxedIDLEntity:2064");
            }
            MARSHAL x = new MARSHAL("InvocationTargetException:" + realEx.getMessage(),
                                        1229125793,
                                        CompletionStatus.COMPLETED_NO);
            x.initCause(realEx);
            throw x;
        }
    }

    /**
     * Reads an IDL value by helper, factory or boxed helper, depending on its class.
     */
    private Object readIDLValue(int streamIndex,
                                String repositoryIDString,
                                Class currentClass,
                                String codebase)
    {
        if (currentClass == null) {
            // No class: the helper is found from the repository ID and codebase alone.
            return Utility.getHelper(null, codebase, repositoryIDString).read_value(encoderStream);
        } else if (StreamableValue.class.isAssignableFrom(currentClass) ||
                   CustomValue.class.isAssignableFrom(currentClass)) {
            return readFactoryValue (streamIndex, repositoryIDString,
                                     currentClass, codebase);
        } else if (ValueBase.class.isAssignableFrom(currentClass)) {
            return Utility.getHelper(currentClass, codebase, repositoryIDString).read_value(encoderStream);
        } else {
            // boxed IDLEntity types
            return readBoxedIDLEntity(currentClass, codebase);
        }
    }

    /**
     * Read an indirection offset, relative to streamIndex, and satisfy
     * it from the valueCache.
     */
    private Serializable readIndirection(int streamIndex) {
        // The offset is relative to the position of the offset long itself, which is streamIndex.
        // Example: offset long at 104 holding -60 points at 44, the tag offset of a value cached
        // earlier.
        int target = streamIndex + read_long();
        Serializable value = (Serializable)valueCache.get(target);
        if (null == value) {
            // A target not in valueCache throws FastIndirectionException carrying the absolute
            // offset, for the caller to resolve.
            throw new FastIndirectionException(target);
        }
        return value;
    }

    /**
     * Reads the value end tag, if it matches the current nesting level,
     * and adjusts the nesting level.
     */
    private void readEndTag() {
        // Example: outer value at level e-1, nested chunked value at e-2. If the nested end tag is
        // absent and e-1 follows, it is pushed back and end_flag returns to e-1, so the outer
        // value consumes that tag next.
        if (isChunked) {
            int markPosition = encoderStream.mark();
            if (read_long() != end_flag) {
                encoderStream.reset(markPosition);
            }
            if (!useOldNestingDepths()) {
                end_flag++;
            }
        }
        if (useOldNestingDepths()) {
            end_flag++;
        }
    }

    @Override
    public void start_value() {
        // Begins a nested value inside custom-marshaled data. A null tag marks the end of the
        // custom data; otherwise the tag must be chunked, with one repository ID and no codebase.
        int tag = readValueTag();
        if (tag == 0) {
            customStreamEnd = true;
        } else if (RepositoryId.isChunkedEncoding(tag) &&
                   (RepositoryId.getTypeInfo(tag) == 2) &&
                   !RepositoryId.isCodeBasePresent(tag)) {
            if (!isChunked) {
                throw new MARSHAL("start_value called outside of chunked encoding",
                                  1229125868,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            // The ID is read so the store stays current; the nesting level drops and the previous
            // customStreamLevel is saved for end_value to restore.
            read_repositoryId();
            start_block();
            end_flag--;
            if (customStreamStack == null) {
                customStreamStack = new Stack();
            }
            customStreamStack.push(new Integer(customStreamLevel));
            // alignAndCheck compares later nesting against this level to detect running out of
            // custom data.
            customStreamLevel = end_flag;
        } else {
            throw new MARSHAL ("Invalid start_value valuetag: " + Integer.toHexString(tag),
                               1229125867,
                               CompletionStatus.COMPLETED_MAYBE);
        }
    }

    @Override
    public void end_value() {
        // A null start tag pushed nothing, so only the flag is cleared.
        if (customStreamEnd) {
            customStreamEnd = false;
            return;
        }
        // Restores the enclosing level before skipping this value's remaining chunks and consuming
        // its end tag.
        customStreamLevel =
            ((Integer) customStreamStack.pop()).intValue();
        skipToEndOfValue();
        end_block();
        // Read the end tag, if there is one
        readEndTag();
        start_block();
    }

    /**
     * Reads a value tag, tracing it unless it is an indirection.
     */
    public int readValueTag() {
        int value = read_long();
        if (value != -1 && Trc.enabled()) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(value) +
                     " index_hex " + Integer.toHexString(get_offset() - 4), CLASS, "readValueTag2186");
        }
        return value;
    }

    @Override
    public CodeBase getFVDCodeBase() {
        // Resolved once and cached in cbDelegate; the codebase server IOR comes from the
        // connection, or from getCodeBaseRef when there is none.
        if (cbDelegate == null) {
            Connection conn = encoderStream.getConnection();
            try {
                if (conn != null) {
                    codeBaseServerIOR = conn.getCodeBaseRef();
                } else {
                    codeBaseServerIOR = getCodeBaseRef();
                }
                if (codeBaseServerIOR == null) {
                    // No codebase server: the value handler's run-time codebase is fetched once
                    // and cached, so valueHandler must be set here, as loadProxyClass ensures by
                    // borrowing one.
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    }
                    runTimeCodeBase = (CodeBase)
                                      valueHandler.getRunTimeCodeBase();
                    return runTimeCodeBase;
                }

                if (conn != null) {
                    cbDelegate = (FVDCodeBaseDelegate)
                                 conn.getFVDCodeBase();
                } else {
                    cbDelegate =
                        FVDCodeBaseDelegate
                        .createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                }
            } catch (ClassCastException cce) {
                // A delegate or codebase of an unexpected type yields null, which loadProxyClass
                // reports as no sending context.
                Trc.ffdc(cce, CLASS, "getFVDCodeBase2232");
                return null;
            }
        }
        return cbDelegate;
    }

    @Override
    public final char read_wchar()
    {
        // Wide characters are refused when the GIOP version does not allow them for this ORB.
        if (!GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(),
                                        encoderStream.getGIOPMinor())
                 .allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wchar not supported in GIOP 1.0");
        }

        TcsToCharConverter tcsWConverter = getTcsWConverter();
        boolean needToSwap = tcsWConverter.needToSwap(littleEndian);
        int length;
        // Before GIOP 1.2 a wchar is a fixed two bytes aligned to 2; from 1.2 a leading octet
        // gives its byte length.
        if (preGIOP12_CDR) {
            length = 2; // two bytes, no length octet before GIOP 1.2
            alignAndCheck(Aligner.TWO, 2, 2);
        } else {
            length = read_octet();
        }

        // If the length of a wchar is greater than the max
        // length of a wchar for this code set then marshal error
        if (length > tcsWConverter.getMaxBytesPerChar()) {
            throw new MARSHAL("wchar length " + length +
                              " exceeds expected max " +
                              tcsWConverter.getMaxBytesPerChar() +
                              " octets per char",
                              1229125824,
                              CompletionStatus.COMPLETED_NO);
        }

        // Bytes are read one at a time to do the proper byte swapping.
        char[] chars = new char[length/2];
        // Two octets form one char. Example: octets 0x12, 0x34 give 0x1234, or 0x3412 when the
        // converter says to swap for this byte order.
        for (int i = 0; i < chars.length; i++) {
            int first = read_octet() & 0xff;
            int second = read_octet() & 0xff;
            if (needToSwap) {
                chars[i] = (char) (second << 8 | first << 0);
            } else {
                chars[i] = (char) (first << 8 | second << 0);
            }
        }

        // Only the first converted char is returned.
        char[] chArray = tcsWConverter.convertFromChar(chars,littleEndian);
        return chArray[0];
    }

    @Override
    public final String read_wstring()
    {
        TcsToCharConverter tcsWConverter;
        if (!GIOPVersion.getGIOPVersion(encoderStream.getGIOPMajor(),
                                        encoderStream.getGIOPMinor())
                 .allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wstring not supported in GIOP 1.0");
        }
        int length;
        if (preGIOP12_CDR) {
            // Length in characters, including the terminating null
            length = read_long();
            if (length == 0) {
                return "";
            }
            // The terminating null is not stored; it is consumed after the loop. Example: length 4
            // means three chars and a trailing short.
            length--;
        } else {
            // Length in bytes
            length = read_long();
            if (length == 0) {
                return "";
            }
            // Example: 6 bytes give 3 chars; from GIOP 1.2 no terminator follows.
            length /= 2;
        }
        if (length < 0) {
            throw new MARSHAL("Invalid wstring length " + length);
        }
        // Starts empty and grows with the data actually present, never beyond length.
        char[] chars = new char[0];

        tcsWConverter = getTcsWConverter();
        boolean needToSwap = tcsWConverter.needToSwap(littleEndian);
        int charsInBuffer, i, first, second;
        i = 0;
        while (i < length) {
            // charsInBuffer is the number of whole two-byte chars in the buffer, capped at the
            // chars still expected.
            charsInBuffer = alignAndCheck(Aligner.TWO, 2, (length - i) * 2);
            // At least one slot is added so a char split across buffers below has room.
            chars = growChars(chars, i + Math.max(charsInBuffer, 1), length);
            // With more than one byte left, whole chars are read straight from the buffer.
            if (getCurrentRemaining() != 1) {
                if (needToSwap) {
                    for (int n = 0; n < charsInBuffer; n++) {
                        first = fast_read_byte() & 0xff;
                        second = fast_read_byte() & 0xff;
                        chars[i++] = (char) ((second << 8) + (first << 0));
                    }
                } else {
                    for (int n = 0; n < charsInBuffer; n++) {
                        first = fast_read_byte() & 0xff;
                        second = fast_read_byte() & 0xff;
                        chars[i++] = (char) ((first << 8) + (second << 0));
                    }
                }
                continue;
            }
            // Only one byte is left in the buffer: the character spans two buffers
            if (needToSwap) {
                first = fast_read_byte() & 0xff;
                // checkSize(1) is called between the two halves so the second byte can come from
                // the next buffer.
                checkSize(1);
                second = fast_read_byte() & 0xff;
                chars[i++] = (char) ((second << 8) + (first << 0));
            } else {
                first = fast_read_byte() & 0xff;
                checkSize(1);
                second = fast_read_byte() & 0xff;
                chars[i++] = (char) ((first << 8) + (second << 0));
            }
            if (i >= length) {
                break;
            }
        }

        if (preGIOP12_CDR) {
            // Pre-1.2 wstrings end with a two-byte null char, read and dropped.
            read_short(); // terminating null character
        }
        char[] chArray = tcsWConverter.convertFromChar(chars,littleEndian);
        return new String(chArray);
    }

    @Override
    public final void read_boolean_array(boolean[] value, int offset, int length) {
        // Element by element, so each element gets the same alignment and fragment checks as a
        // single read.
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_boolean();
        }
    }

    @Override
    public final void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_char();
        }
    }

    @Override
    public final void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_wchar();
        }
    }

    @Override
    public final void read_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_short();
        }
    }

    /**
     * Unsigned variants read the same bit patterns as the signed ones.
     */
    public final void read_ushort_array(short[] value, int offset, int length) {
        read_short_array(value, offset, length);
    }

    @Override
    public final void read_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_long();
        }
    }

    public final void read_ulong_array(int[] value, int offset, int length) {
        read_long_array(value, offset, length);
    }

    @Override
    public final void read_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_longlong();
        }
    }

    public final void read_ulonglong_array(long[] value, int offset, int length) {
        read_longlong_array(value, offset, length);
    }

    @Override
    public final void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_float();
        }
    }

    @Override
    public final void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_double();
        }
    }

    @Override
    public final void read_any_array(Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset+i] = read_any();
        }
    }

    /**
     * Builds the proxy class for a repository ID from the interfaces
     * described by the sending context.
     */
    private Class loadProxyClass(String repositoryIDString)
    throws ClassNotFoundException, IOException
    {
        // A handler is borrowed only for getFVDCodeBase, which may need it for the run-time
        // codebase, and is returned right after.
        boolean borrowedHandler = false;
        if (valueHandler == null) {
            borrowedHandler = true;
            valueHandler = ValueHandlerPool.getValueHandler();
        }

        CodeBase cb = getFVDCodeBase();
        if (borrowedHandler) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }
        if (null == cb) {
            if (Trc.enabled()) {
                Trc.warn("No sending context", CLASS, "loadProxyClass2460");
            }

            throw new IOException("No sending context");
        }

        // The sending context's description of the repository ID lists the interfaces the proxy
        // must implement; each is resolved to a class, with the stream loader when there is one.
        FullValueDescription fvd = cb.meta(repositoryIDString);
        Class[] ifcs = null;
        if (fvd.supported_interfaces != null) {
            ifcs = new Class[fvd.supported_interfaces.length];
            for (int i = 0; i < fvd.supported_interfaces.length; i++) {
                RepositoryId repId = RepositoryId.get(fvd.supported_interfaces[i]);
                if (streamClassLoader != null) {
                    ifcs[i] = repId.getClassFromType(null, streamClassLoader);
                } else {
                    ifcs[i] = repId.getClassFromType();
                }
            }
            if (streamClassLoader != null) {
                // The proxy class is defined in the stream loader, or in the thread context loader
                // when there is none.
                return Proxy.getProxyClass(streamClassLoader, ifcs);
            } else {
                return Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), ifcs);
            }
        } else {
            if (Trc.enabled()) {
                Trc.warn("No Interfaces available for the class", CLASS, "loadProxyClass2492");
            }
        }

        // Null when no interfaces are described; the caller is then left without a valueClass.
        return null;
    }

    /**
     * Reads a list of repository IDs, or an indirection to one, and
     * returns the first repository ID.
     */
    protected String read_repositoryIds()
    {
        // A count of -1 is an indirection to a list read earlier; the store holds that list's
        // first ID.
        int                length = read_long();
        if (length == -1) {
            // Indirection: resolve relative to the current position
            int      index = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(index);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL(
                                  "Unable to locate array of repository IDs from indirection "
                                                                                                      + index,
                                  1229125794,
                                  CompletionStatus.COMPLETED_NO);
            }
        } else {
            // The length element is the indirection target for the list
            int startStringIndirection = get_offset() - 4;
            // Stored under the count's offset, the target that an indirection to the whole list
            // uses; read_repositoryId also stores it under its own length offset.
            String         firstRepId = read_repositoryId();
            repositoryIdStore.add(startStringIndirection, firstRepId);

            // Only the first repository ID is used
            for(int i = 1; i < length; i++)
            {
                // The remaining IDs are read, which stores each of them too, but their values are
                // dropped.
                read_repositoryId();
            }
            return firstRepId;
        }
    }

    /**
     * read an escaped or non-escaped single repository ID
     */
    protected final String read_repositoryId()
    {
        String result = readRepIdOrIndirection();
        if (result == null) // indirection
        {
            // Resolve relative to the current position
            int      index = get_offset() + read_long();

            try {
                result = (String) repositoryIdStore.get(index);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL(
                                  "RepID indirection @ " +
                                  (getBufferIndex() - getBufferStart()),
                                  1229125795,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
        } else {
            // Stored under the offset of its length field, which readClassName just recorded in
            // stringIndirection.
            repositoryIdStore.add(stringIndirection, result);
        }
        return result;
    }

    /**
     * read an escaped or non-escaped single codebase URL.
     */
    protected final String read_codebase_URL()
    {
        // true lets a -1 length mark an indirection; the relative offset follows and is resolved
        // from codebaseStore.
        String result = readStringOrIndirection(true);
        if (result == null) // indirection
        {
            // Resolve relative to the current position
            int      index = get_offset() + read_long();

            try {
                result = (String) codebaseStore.get(index);
            } catch (Store.NoSuchElementException e) {
                throw new MARSHAL(
                                  "Codebase indirection @ " +
                                  (getBufferIndex() - getBufferStart()),
                                  1229125796,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
        } else {
            // Stored under the offset readBytesForString just recorded.
            codebaseStore.add(stringIndirection, result);
        }

        return result;
    }

    @Override
    public Object read_Abstract()
    {
        // Alias for read_abstract_interface with no expected class.
        return read_abstract_interface();
    }

    @Override
    public Serializable read_Value()
    {
        // Alias for read_value with no expected class.
        return read_value();
    }

    @Override
    public void read_any_array(AnySeqHolder seq, int offset, int length)
    {
        // Holder variants read into the holder's existing array, which must already be allocated
        // and large enough.
        read_any_array(seq.value,offset,length);
    }

    @Override
    public void read_boolean_array(BooleanSeqHolder seq,
                                   int offset, int length) {
        read_boolean_array(seq.value,offset,length);
    }

    @Override
    public void read_char_array(CharSeqHolder seq,
                                int offset, int length) {
        read_char_array(seq.value,offset,length);
    }

    @Override
    public void read_wchar_array(WCharSeqHolder seq,
                                 int offset, int length) {
        read_wchar_array(seq.value,offset,length);
    }

    @Override
    public void read_octet_array(OctetSeqHolder seq,
                                 int offset, int length) {
        read_octet_array(seq.value,offset,length);
    }

    @Override
    public void read_short_array(ShortSeqHolder seq,
                                 int offset, int length) {
        read_short_array(seq.value,offset,length);
    }

    @Override
    public void read_ushort_array(UShortSeqHolder seq,
                                  int offset, int length) {
        read_ushort_array(seq.value,offset,length);
    }

    @Override
    public void read_long_array(LongSeqHolder seq,
                                int offset, int length) {
        read_long_array(seq.value,offset,length);
    }

    @Override
    public void read_ulong_array(ULongSeqHolder seq,
                                 int offset, int length) {
        read_ulong_array(seq.value,offset,length);
    }

    @Override
    public void read_ulonglong_array(ULongLongSeqHolder seq,
                                     int offset, int length) {
        read_ulonglong_array(seq.value,offset,length);
    }

    @Override
    public void read_longlong_array(LongLongSeqHolder seq,
                                    int offset, int length) {
        read_longlong_array(seq.value,offset,length);
    }

    @Override
    public void read_float_array(FloatSeqHolder seq,
                                 int offset, int length) {
        read_float_array(seq.value, offset, length);
    }

    @Override
    public void read_double_array(DoubleSeqHolder seq,
                                  int offset, int length) {
        read_double_array(seq.value, offset, length);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Readers are not Java-serializable; serialization always fails with
        // NotSerializableException.
        NotSerializableException ex = new NotSerializableException(getClass().getName());
        Trc.ffdc(ex, CLASS, "writeObject:2652");
        throw ex;
    }

    /**
     * Method to make the ludclStack available
     */
    public static Stack getludclStack() {
        // Returns the calling thread's loader stack held in threadLocalStack.
        return (Stack)threadLocalStack.get();
    }

    @Override
    public void close() throws IOException {
        // Drops caches, stores and converters, so the reader cannot be used after close;
        // serializedFieldsInfo is cleared before being dropped.
        typeStore             = null;
        tcsCConverter          = null;
        tcsWConverter          = null;
        valueCache = null;
        serializedFieldsInfo.clear();
        serializedFieldsInfo   = null;
        deepCopyMap            = null;
        repositoryIdStore      = null;
        codebaseStore          = null;
        // Returns this data buffer, in a pool of buffers
        closeBuffer();
    }

    @Override
    public int  getValueIndirection()              { return valueIndirection; }

    @Override
    public void setValueIndirection(int value)     { valueIndirection = value; }
}
