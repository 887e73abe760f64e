/*
 * Maps a transmission code set id to one of three shared converters that turn wire data into Java
 * chars. convertFromByte decodes byte-oriented sets with a strict java.nio decoder, and
 * convertFromChar handles UTF-16 units that the stream has already read. getMaxBytesPerChar gives
 * callers an upper bound on the octets per char of each set. An unknown id raises MARSHAL, and
 * malformed input raises DATA_CONVERSION.
 */
package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

/**
 * Converts the octets or wide characters of a transmission code set to Java chars: ISO 8859-1,
 * UTF-8 and UTF-16.
 */
public final class TcsToCharConverter
{
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UTF_8 = 0x05010001;
    public static final int UTF_16 = 0x00010109;

    private static final TcsToCharConverter LATIN1 = new TcsToCharConverter(ISO_8859_1, 1);
    /**
     * Each converter is built once and shared; it holds only its final code set and bound.
     */
    private static final TcsToCharConverter UTF8 = new TcsToCharConverter(UTF_8, 6);
    private static final TcsToCharConverter UTF16 = new TcsToCharConverter(UTF_16, 4);

    private final int codeSet;
    private final int maxBytesPerChar;

    private TcsToCharConverter(int codeSet, int maxBytesPerChar) {
        this.codeSet = codeSet;
        this.maxBytesPerChar = maxBytesPerChar;
    }

    /** The converter of a code set; MARSHAL for one that this ORB does not know. */
    public static TcsToCharConverter getConverter(int codeSet) {
        switch (codeSet) {
        case ISO_8859_1:
            return LATIN1;
        case UTF_8:
            return UTF8;
        case UTF_16:
            return UTF16;
        default:
            throw new MARSHAL("Unsupported code set 0x" + Integer.toHexString(codeSet), 1229126664,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    public int getMaxBytesPerChar() {
        return maxBytesPerChar;
    }

    /** Decodes octets of a byte-oriented code set. */
    public char[] convertFromByte(byte[] bytes) {
        // Only UTF-8 selects the UTF-8 decoder; every other code set is decoded as ISO 8859-1,
        // where each octet maps to exactly one char.
        Charset cs = (codeSet == UTF_8) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        try {
            // REPORT makes a malformed sequence throw instead of producing a replacement char, and
            // the exception becomes DATA_CONVERSION. For example, a lone trailing 0xC3 in UTF-8
            // fails.
            CharBuffer chars = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                                 .decode(ByteBuffer.wrap(bytes));
            // Copies the chars into an array of exactly the decoded length, because the decoder's
            // buffer can be larger than its content.
            char[] result = new char[chars.remaining()];
            chars.get(result);
            return result;
        } catch (CharacterCodingException e) {
            throw new DATA_CONVERSION(e.toString(), 1229126665, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Whether the two octets of a UTF-16 unit, read first to last, must be swapped: they come
     * in the stream's byte order.
     */
    public boolean needToSwap(boolean littleEndian) {
        // A little-endian stream holds each unit low octet first, so two octets read first to last
        // must be swapped; a big-endian stream needs no swap.
        return littleEndian;
    }

    /**
     * Takes the units read in the stream's order. A leading byte order mark is dropped; a
     * swapped one (0xFFFE) says that the units that follow must be swapped.
     */
    public char[] convertFromChar(char[] chars, boolean littleEndian) {
        // With no leading mark, or for an empty array, the same array is returned unchanged.
        if (chars.length == 0 || (chars[0] != 0xFEFF && chars[0] != 0xFFFE)) {
            return chars;
        }
        // 0xFFFE in first place means the units arrived in the opposite order to how they were
        // read, so each following unit has its octets reversed: 0x4100 becomes 0x0041.
        boolean swap = chars[0] == 0xFFFE;
        // The result is one unit shorter because the mark is dropped; {0xFEFF, 0x0041} gives
        // {0x0041}.
        char[] result = new char[chars.length - 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = swap ? Character.reverseBytes(chars[i + 1]) : chars[i + 1];
        }
        return result;
    }
}
