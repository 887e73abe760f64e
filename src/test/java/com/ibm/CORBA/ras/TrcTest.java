/*
 * Checks that Trc tracing follows the level of the com.ibm.CORBA logger, while ffdc reports a
 * WARNING even when tracing is off. Records are captured by a handler attached to that logger.
 */
package com.ibm.CORBA.ras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class TrcTest {

    @Test
    void tracingFollowsTheLoggerLevelWhileFfdcAlwaysReports() {
        Logger logger = Logger.getLogger("com.ibm.CORBA");
        List<LogRecord> records = new ArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        // The handler accepts every level, so only the logger's level filters what is recorded.
        h.setLevel(Level.ALL);
        logger.addHandler(h);
        Level old = logger.getLevel();
        try {
            logger.setLevel(Level.INFO);
            assertFalse(Trc.enabled());
            Trc.begin(Trc.FINE, "C", "m");
            Trc.ffdc(new IllegalStateException("x"), "C", "m");
            // At INFO the FINE begin call records nothing, so the single record is the ffdc
            // warning.
            assertEquals(1, records.size());
            assertEquals(Level.WARNING, records.get(0).getLevel());

            logger.setLevel(Level.FINEST);
            assertTrue(Trc.enabled());
            Trc.info(Trc.FINEST, "a", "b", "C", "m");
            Trc.complete(Trc.FINE, "r", "C", "m");
            // Records 1 and 2 carry exactly the levels passed to info and complete.
            assertEquals(Level.FINEST, records.get(1).getLevel());
            assertEquals(Level.FINE, records.get(2).getLevel());
        } finally {
            // Restores the level and removes the handler so later tests see the logger unchanged.
            logger.setLevel(old);
            logger.removeHandler(h);
        }
    }
}
