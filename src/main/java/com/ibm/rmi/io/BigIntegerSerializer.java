/*
 * Reads a BigInteger from the octet array that array returns. readBigInteger is package-visible so
 * that BigDecimalSerializer can read an unscaled value without a separate index or cache.
 */
package com.ibm.rmi.io;

import java.math.BigInteger;

import org.omg.CORBA.portable.InputStream;

/**
 * A BigInteger: a varint length, then its two's-complement octets, the most significant first.
 */
public class BigIntegerSerializer extends Serializer
{
    private static final BigIntegerSerializer INSTANCE = new BigIntegerSerializer();

    public static BigIntegerSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), readBigInteger(in));
    }

    static BigInteger readBigInteger(InputStream in) {
        // new BigInteger(byte[]) reads two's-complement big-endian octets: {0x00, 0xFF} gives 255
        // and {0xFF} gives -1. An empty array throws NumberFormatException.
        return new BigInteger(array(in, byte[]::new, in::read_octet_array));
    }
}
