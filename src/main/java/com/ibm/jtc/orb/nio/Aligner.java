/*
 * Computes the padding that reaches an alignment boundary; for example, with TWO, position 5 gives
 * 5 % 2 = 1, so one octet of padding is needed.
 */
package com.ibm.jtc.orb.nio;

/**
 * An alignment boundary: tells how many padding octets bring a position to it.
 */
public final class Aligner
{
    public static final Aligner TWO = new Aligner(2);

    private final int boundary;

    public Aligner(int boundary) {
        this.boundary = boundary;
    }

    public int padding(int position) {
        int rest = position % boundary;
        return rest == 0 ? 0 : boundary - rest;
    }
}
