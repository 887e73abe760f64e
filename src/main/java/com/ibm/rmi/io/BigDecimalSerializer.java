/*
 * Reads a BigDecimal using BigIntegerSerializer.readBigInteger for the unscaled value and
 * read_long for the scale. index(in) runs before either is read, because Java evaluates arguments
 * left to right, and cache then gets the value.
 */
package com.ibm.rmi.io;

import java.math.BigDecimal;

import org.omg.CORBA.portable.InputStream;

/**
 * A BigDecimal: its unscaled value as a BigInteger, then its scale, four octets.
 */
public class BigDecimalSerializer extends Serializer
{
    private static final BigDecimalSerializer INSTANCE = new BigDecimalSerializer();

    public static BigDecimalSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), new BigDecimal(BigIntegerSerializer.readBigInteger(in), in.read_long()));
    }
}
