/*
 * Lets a receiver ask the sending ORB for the full description of a value type by its repository
 * id.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The sending context of values: it describes the value types of the ORB that sent them.
 */
public interface CodeBase
{
    FullValueDescription meta(String repositoryId);
}
