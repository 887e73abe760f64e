/*
 * Checks Version against the running JDK: the line main prints, strict SDK version comparisons,
 * checkVersions not throwing, and TreeStore lookup by offset.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsProjectBuildAndPartnerVersion() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure printed text is in the buffer before it is read, and the finally
        // block restores the real stdout even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // trim drops the trailing line separator that println adds.
        assertEquals("IBM Java ORB build orb727-20141202.00 version 1727.2", out.toString().trim());
    }

    @Test
    void sdkVersionComparisonsAreStrictOnMajorMinorRevision() {
        Runtime.Version v = Runtime.version();
        // For a JDK reporting 17.0.2 this gives 17, 0 and 2, and an equal triple counts as neither
        // lower nor higher.
        int major = v.feature(), minor = v.interim(), rev = v.update();
        assertFalse(Version.sdkVersionLowerThan(major, minor, rev));
        assertFalse(Version.sdkVersionHigherThan(major, minor, rev));
        assertTrue(Version.sdkVersionLowerThan(major, minor, rev + 1));
        assertTrue(Version.sdkVersionLowerThan(major, minor + 1, 0));
        // A lower major version counts as lower whatever its minor and revision are.
        assertTrue(Version.sdkVersionHigherThan(major - 1, 99, 99));
        assertFalse(Version.sdkVersionLowerThan(1, 4, 0));
    }

    @Test
    void checkVersionsPassesOnThisJdk() {
        // The test passes as long as no exception is thrown.
        Version.checkVersions();
    }

    @Test
    void treeStoreFindsByOffsetAndRefusesUnknownOffsets() {
        Store store = new TreeStore();
        store.add(40, "IDL:x:1.0");
        assertEquals("IDL:x:1.0", store.get(40));
        // Only offset 40 was added, so offset 44 must throw rather than return null.
        assertThrows(Store.NoSuchElementException.class, () -> store.get(44));
    }
}
