/*
 * Reads IDR data for an EncoderInputStream with no alignment: toAlign does nothing, so items are
 * read back to back and no padding octet is ever skipped.
 */
package com.ibm.rmi.iiop;

import com.ibm.jtc.orb.nio.Aligner;

/**
 * The IDR reader of a stream over IDR data. IDR is not aligned: each item follows the last
 * octet of the one before, so no padding is skipped.
 */
final class IDRReaderImpl extends IDRReader
{
    IDRReaderImpl(EncoderInputStream stream) {
        super(stream);
    }

    @Override
    public void toAlign(Aligner aligner, int align) {
    }
}
