/*
 * Stand-in for the channel framework's version class: the channel framework is outside code
 * that this project cannot have. It only holds the level string that the ORB's Version reports.
 */
package com.ibm.ws.channel.framework;

public class Version
{
    public static final String versionString = "cf-stand-in-1.0";
}
