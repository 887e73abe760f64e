/*
 * Keeps offset-keyed objects in a TreeMap; a second add at the same offset replaces the earlier
 * object.
 */
package com.ibm.rmi.util;

import java.util.TreeMap;

/**
 * A Store ordered by offset.
 */
public class TreeStore implements Store
{
    private final TreeMap<Integer, Object> map = new TreeMap<>();

    public void add(int offset, Object value) {
        map.put(offset, value);
    }

    public Object get(int offset) {
        Object value = map.get(offset);
        // A stored null cannot be told apart from absence, so it throws as well.
        if (value == null) {
            throw new NoSuchElementException(offset);
        }
        return value;
    }
}
