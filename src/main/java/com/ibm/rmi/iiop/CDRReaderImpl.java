/*
 * Binds CDRReader to one stream and adds nothing else.
 */
package com.ibm.rmi.iiop;

/**
 * The CDR reader of a stream: GIOP messages and encapsulations.
 */
final class CDRReaderImpl extends CDRReader
{
    CDRReaderImpl(EncoderInputStream stream) {
        super(stream);
    }
}
