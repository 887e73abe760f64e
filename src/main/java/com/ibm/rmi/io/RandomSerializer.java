/*
 * Reads a java.util.Random by borrowing a pooled value handler. The handler reads the value's
 * state as a Random under the same index that the result is then cached with.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.util.RepositoryId;

import java.util.Random;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.Random: its state, read by the value handler as the body of a Random value.
 */
public class RandomSerializer extends Serializer
{
    private static final RandomSerializer INSTANCE = new RandomSerializer();

    public static RandomSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        // The index is taken once and used twice: as the offset passed to the handler and as the
        // cache key.
        int index = index(in);
        ValueHandlerImpl handler = ValueHandlerPool.getValueHandler();
        try {
            return cache(in, index, handler.readValue(in, index, Random.class,
                                                      RepositoryId.createForAnyType(Random.class), null));
        } finally {
            // Runs in a finally block, so the handler goes back to the pool even when readValue
            // throws.
            ValueHandlerPool.returnValueHandler(handler);
        }
    }
}
