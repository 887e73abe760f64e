/*
 * Carries what a CodeBase returns about one value type: its supported interface ids and its
 * TypeCode.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The description of a value type that a CodeBase gives.
 */
public class FullValueDescription
{
    public String[] supported_interfaces;
    public org.omg.CORBA.TypeCode type;
}
