/*
 * Sends the ORB's trace and error reports to the java.util.logging logger named com.ibm.CORBA,
 * passing the caller's class and method names through logp so that each record names its source.
 * The info, begin and complete variants build their message by concatenation before the logger
 * checks the level, so a caller can test enabled() first to skip that work. ffdc and warn log at
 * WARNING and, when given a throwable, attach it so that its stack trace is recorded.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace and first-failure reporting of the ORB, written through the java.util.logging logger
 * "com.ibm.CORBA". Tracing is on when that logger is loggable at FINE; ffdc and warn always
 * report, at WARNING.
 */
public final class Trc
{
    public static final int FINE = 1;
    public static final int FINEST = 3;

    private static final Logger logger = Logger.getLogger("com.ibm.CORBA");

    private Trc() {
    }

    public static boolean enabled() {
        // Checks only Level.FINE: with the logger at FINE, this returns true while FINEST records
        // are still dropped.
        return logger.isLoggable(Level.FINE);
    }

    private static void log(int level, String msg, String cls, String method) {
        // Any level other than FINE maps to Level.FINEST, not only FINEST itself; for example, a
        // level of 2 is logged at FINEST.
        logger.logp(level == FINE ? Level.FINE : Level.FINEST, cls, method, msg);
    }

    public static void info(int level, Object msg, String cls, String method) {
        log(level, String.valueOf(msg), cls, method);
    }

    public static void info(int level, Object msg1, Object msg2, String cls, String method) {
        log(level, msg1 + " " + msg2, cls, method);
    }

    public static void info(int level, Object m1, Object m2, Object m3, Object m4, Object m5,
                            Object m6, Object m7, Object m8, String cls, String method) {
        // Joins the eight parts with no separator, unlike the two-part info, which puts a space
        // between them; a null part appears as "null".
        log(level, "" + m1 + m2 + m3 + m4 + m5 + m6 + m7 + m8, cls, method);
    }

    public static void begin(int level, String cls, String method) {
        log(level, "ENTRY", cls, method);
    }

    public static void begin1(int level, Object arg, String cls, String method) {
        log(level, "ENTRY " + arg, cls, method);
    }

    public static void begin2(int level, Object arg1, Object arg2, String cls, String method) {
        log(level, "ENTRY " + arg1 + " " + arg2, cls, method);
    }

    public static void complete(int level, String cls, String method) {
        log(level, "RETURN", cls, method);
    }

    public static void complete(int level, Object result, String cls, String method) {
        log(level, "RETURN " + result, cls, method);
    }

    public static void ffdc(Throwable t, String cls, String method) {
        logger.logp(Level.WARNING, cls, method, "FFDC " + t, t);
    }

    public static void ffdc(String msg, String cls, String method) {
        logger.logp(Level.WARNING, cls, method, "FFDC " + msg);
    }

    public static void warn(Throwable t, String cls, String method) {
        logger.logp(Level.WARNING, cls, method, String.valueOf(t), t);
    }

    public static void warn(String msg, String cls, String method) {
        logger.logp(Level.WARNING, cls, method, msg);
    }

    public static void warn(String msg, Throwable t, String cls, String method) {
        logger.logp(Level.WARNING, cls, method, msg, t);
    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    public static String str(long value) {
        return String.valueOf(value);
    }
}
