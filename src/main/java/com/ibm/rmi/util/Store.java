/*
 * Declares an offset-keyed table for resolving indirections: add records what sits at an offset,
 * and get returns it or throws.
 */
package com.ibm.rmi.util;

/**
 * Objects kept by their stream offset, so that indirections can find them again.
 */
public interface Store
{
    /** Thrown by get when nothing is kept at the offset. */
    class NoSuchElementException extends RuntimeException
    {
        public NoSuchElementException(int offset) {
            super("Nothing stored at offset " + offset);
        }
    }

    void add(int offset, Object value);

    Object get(int offset);
}
