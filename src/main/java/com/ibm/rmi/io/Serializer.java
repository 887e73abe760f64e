/*
 * Holds the reading steps shared by the per-type serializers. Each subclass is a stateless
 * singleton whose read takes the value's cache index, reads a count or a primitive, and stores the
 * result through cache. Containers read with values or fill are cached before their nested values
 * are read, so an indirection back to the container resolves to it. Primitive arrays, which hold
 * no nested values, are cached after they are filled. Every helper casts the stream to
 * EncoderInputStream, so only streams of that class can be passed.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.function.IntFunction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;

/**
 * Reads the values of one JDK type that IDR carries in a pre-built form, after its value tag.
 * Each value read is cached under the index that the reader gave it, so that an indirection to
 * it finds it; a container is cached before its elements are read.
 */
public abstract class Serializer
{
    /** Reads one value from the stream. */
    public abstract Object read(InputStream in, Object unused1, Object unused2) throws IOException;

    /** Whether the latest user-defined class loader must be pushed around the read. */
    public boolean isludclPushrequired() {
        // Subclasses override this when they need the push; none of the readers shown here do.
        return false;
    }

    /** Reads elements into part of an array, as the read_xxx_array calls of a stream do. */
    interface ArrayReader<T>
    {
        void read(T array, int offset, int length);
    }

    /** The cache index of the value being read. */
    static int index(InputStream in) {
        // Each read method here calls this before reading any count or element, and passes the
        // result on to cache.
        return ((EncoderInputStream) in).getValueIndirection();
    }

    static <T> T cache(InputStream in, int index, T value) {
        ((EncoderInputStream) in).addToValueCache(index, value);
        // Returns the value itself, so that a read can cache and return in one expression.
        return value;
    }

    /** A count or length: a varint that is not negative. */
    static int count(InputStream in) {
        int n = ((EncoderInputStream) in).read_longInVarint();
        // A negative result, such as a varint that decodes to -1, is refused with MARSHAL before
        // any array is sized or any loop starts. A count of zero passes and gives empty results.
        if (n < 0) {
            throw new MARSHAL("Invalid count " + n, 1229126750, CompletionStatus.COMPLETED_NO);
        }
        return n;
    }

    /** A nested value with its own tag, so that nulls, indirections and any value work. */
    static Object value(InputStream in) {
        return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
    }

    /** A varint length and that many elements, read into a new array. */
    static <T> T array(InputStream in, IntFunction<T> make, ArrayReader<T> elements) {
        int n = count(in);
        // The elements reader fills positions 0 to n-1 in one call. When n is 0 it is still
        // called, with length 0, and an empty array is returned.
        T array = make.apply(n);
        elements.read(array, 0, n);
        return array;
    }

    /** The elements of a primitive array, boxed into a new array of their wrapper class. */
    static Object[] boxed(Object primitives, IntFunction<Object[]> make) {
        Object[] array = make.apply(Array.getLength(primitives));
        for (int i = 0; i < array.length; i++) {
            // Array.get boxes each element, so a short[] {1, 2} with Short[]::new gives Short[]
            // {1, 2}. The primitive array is left unchanged.
            array[i] = Array.get(primitives, i);
        }
        return array;
    }

    /** A varint count and that many values, read into a new array. */
    static Object[] values(InputStream in, IntFunction<Object[]> make) {
        // Arguments are evaluated left to right, so the index is taken before the count is read.
        // The array is cached at full length while still empty, so an element that points back to
        // it gets this same array.
        Object[] array = cache(in, index(in), make.apply(count(in)));
        for (int i = 0; i < array.length; i++) {
            // Each element goes through read_value, so any element may be null, an indirection to
            // an earlier value, or a value of any type the stream can read.
            array[i] = value(in);
        }
        return array;
    }

    /** A varint count and that many values, added to the collection. */
    static Object fill(InputStream in, Collection c) {
        // The collection is cached while still empty, before any element is read, for the same
        // reason as in values.
        cache(in, index(in), c);
        for (int n = count(in); n > 0; n--) {
            // Adding follows the collection's own rules: a set drops an element equal to one it
            // already holds, while a list keeps it.
            c.add(value(in));
        }
        return c;
    }

    /** A varint count and that many pairs of key and value, put into the map. */
    static Object fill(InputStream in, Map m) {
        cache(in, index(in), m);
        for (int n = count(in); n > 0; n--) {
            // The two read_value calls run left to right, key first and then its value. A repeated
            // key replaces the earlier entry, so the map can end up smaller than the count.
            m.put(value(in), value(in));
        }
        return m;
    }
}
