package com.ibm.CORBA.iiop;

/**
 * The part of an object key that a server subcontract's user chooses.
 */
public class UserKey
{
}
