package com.ibm.rmi.iiop;

/**
 * Thrown to a reader whose request the peer cancelled with a CancelRequest message.
 */
public class CancelRequestException extends RuntimeException
{
}
