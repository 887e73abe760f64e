package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Repository ids of values and the bits of value tags.
 */
public class RepositoryId
{
    public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    public static RepositoryId get(String repId) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static String createForAnyType(Class cls) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static String createForAnyType(Class cls, boolean unused, byte partnerMajor, byte partnerMinor) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static boolean isChunkedEncoding(int tag) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static boolean isCodeBasePresent(int tag) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static int getTypeInfo(int tag) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static String getKValuePrefix() {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public static String escape(String repId) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public boolean isProxy() {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public boolean isIDLType() {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public Class getClassFromType() throws ClassNotFoundException {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public Class getClassFromType(Class expected, String codebase, ClassLoader loader, byte partnerMajor,
                                  byte partnerMinor) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("[6/7] values");
    }
}
