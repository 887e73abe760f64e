package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Version - utility class to report the version, buildID, and partner
 * version levels of the ORB.
 */

public class Version
{
    private static final String CLASS = Version.class.getName();

    // FULL does not include the "version #"
    public static final String PROJECT_NAME = "IBM Java ORB";
    /**
     * Static fields initialise in textual order, so BUILD must come before FULL and MAIN.
     */
    public static final String BUILD = getBuildId();
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;
    /**
     * The major part is printed in hex and the minor part in decimal: major 0x1727 with minor 2
     * gives "1727.2".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();

    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    // Save the java version information here
    private static final String sdkFullVersion =
    (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    // This property may be absent, leaving the value null and nothing to
                    // normalise.
                    String temp = System.getProperty("java.fullversion");

                    // Normalize embedded line breaks to the platform line separator
                    if (temp != null) {
                        // Both "\r\n" and a bare "\n" become Utility.LINE_SEP.
                        temp = temp.replaceAll("\r?\n", Utility.LINE_SEP);
                    }
                    return temp;
                }
            }
        );

    private static final String sdkVersion =
        (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version");
                }
            }
        );

    // sdk version components, parsed from java.version
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final long sdkRel;

    /**
     * This block runs after sdkVersion is assigned because it comes later in the file. A null or
     * unparsable java.version makes class initialisation fail.
     */
    static
    {
        // Examples: "1.8.0_292" gives 1, 8, 0, 292; "17.0.2" gives 17, 0, 2, 0; "11" gives 11, 0,
        // 0, 0.
        long[] sdkVersions = setSDKComponent(sdkVersion);

        // These casts lose nothing, because the first three parts were parsed as int.
        sdkMajor = (int)sdkVersions[0];
        sdkMinor = (int)sdkVersions[1];
        sdkRev   = (int)sdkVersions[2];
        sdkRel   = sdkVersions[3];
    }

    /**
     * Convert sdk pseudo-Version string into component integer values.
     * Expected format is "major[.minor[.release[.fixLevel]]]" and
     * components may be separated by non-digit characters.
     *
     * Non-digits after the overall version string are ignored.
     *
     * Returns long[4] array: [0]-major, [1]-minor, [2]-rel, [3]-fixLevel.
     *
     * @throws IllegalStateException if the string does not start with
     *         a number.
     * @see java.util.regex
     * @see java.lang.Long
     * @see java.lang.Integer
     */
    private static long[] setSDKComponent(String v)
    {
        // Groups 2 to 4 are optional and nested, so a later part can only match if the earlier
        // ones did. The trailing ".*" discards everything after the fourth number.
        final String regex = "(\\d+)"          // at least one digit
                           + "(?:\\D+(\\d+)"   // allow non-digits and 2nd number
                           + "(?:\\D+(\\d+)"   // allow non-digits and 3rd number
                           + "(?:\\D+(\\d+))?" // allow non-digits and 4th number
                           + ")?)?.*";         // allow > 4 components

        Matcher m = Pattern.compile(regex).matcher(v);
        if (m.matches())
        {
            // A digit run too large for int or long throws NumberFormatException, not
            // IllegalStateException.
            int   major = Integer.parseInt( m.group(1) );
            int   minor = (m.group(2) == null) ? 0 : Integer.parseInt( m.group(2) );
            int   revis = (m.group(3) == null) ? 0 : Integer.parseInt( m.group(3) );
            long  rel   = (m.group(4) == null) ? 0 : Long.parseLong( m.group(4) );
            return new long[] {major, minor, revis, rel};
        }
        throw new IllegalStateException("Unable to parse java.version: '" + v + "'" +
                                        " - expected format: '" + "major[.minor[.revision[.release]]]" + "'");
    }

    /**
     * Obtain the ORB build id.
     * This is a private method used only at static initialization.
     */
    private static String getBuildId()
    {
        String orbBuild = "orb727-20141202.00";

        // The build id is reshaped only when ORB_MAJOR is 0x1727 and the id does not start with
        // "orbdev-userlvl"; otherwise it is returned unchanged.
        if (!orbBuild.startsWith("orbdev-userlvl") &&
            PartnerVersionUtil.ORB_MAJOR == 0x1727) {
            // interim fix builds keep everything after the fix prefix
            if (orbBuild.startsWith("orb727ifx")) {
                // Index 10 skips the nine-character "orb727ifx" prefix and one separator
                // character.
                return "orb727ifx-" + orbBuild.substring(10, orbBuild.length());
            }
            // official builds use the level plus the trailing date stamp
            return "orb727-" + orbBuild.substring(
                            orbBuild.length() -11,
                            orbBuild.length());
        }
        // Other ids are returned unchanged. On the reshaping path, an id shorter than 11
        // characters makes the substring above throw.
        return orbBuild;
    }

    /**
     * Return the version string for the ORB build.
     * This only identifies the product name and build ID for the ORB.
     */
    public static String asString() {
        return FULL;
    }

    /**
     * Return the build level of the ORB.
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
      * Get the major version of the ORB.
      * This returns a numeric value and NOT a string format.
      * This call just exposes the com.ibm.rmi.util.PartnerVersionUtil method
      */
    public static short getVersionMajor()
    {
        return PartnerVersionUtil.getORB_MAJOR();
    }
    /**
     * Get the minor version of the ORB.
     * This returns a numeric value and NOT a string format.
     * This call just exposes the com.ibm.rmi.util.PartnerVersionUtil method
     */
    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR();
    }


    /**
     * test for the whether version is lower than one being compared against
     * order of version parts we test against is significant
     *
     * @return boolean true and halt comparison, as soon as higher part
     *                 is lower than corresponding part in test.
     *                 false when higher part is greater or equal,
     *                 so determining lower part should be skipped.
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int rev)
    {
        // The comparison is lexicographic on major, minor and revision, and the release part is
        // ignored. Equal versions give false, so SDK 1.4.0 is not lower than (1, 4, 0).
        return ((Version.sdkMajor <  major) ||
               ((Version.sdkMajor == major) && (Version.sdkMinor <  minor)) ||
               ((Version.sdkMajor == major) && (Version.sdkMinor == minor) && (Version.sdkRev < rev)));
    }

    /**
     * test for the whether version is higher than one being compared against
     * order of version parts we test against is significant
     *
     * @return boolean true and halt comparison, as soon as higher part
     *                 is greater than corresponding part in test.
     *                 false when higher part equals corresponding part
     *                 so determining greater part should be skipped.
     */
    public static boolean sdkVersionHigherThan(int major, int minor, int rev)
    {
        // This mirrors sdkVersionLowerThan. Equal versions also give false here, and the release
        // part is ignored.
        return ((Version.sdkMajor >  major) ||
               ((Version.sdkMajor == major) && (Version.sdkMinor >  minor)) ||
               ((Version.sdkMajor == major) && (Version.sdkMinor == minor) && (Version.sdkRev > rev)));
    }

    public static void logVersions()
    {
        if (Trc.enabled())
            Trc.info(Trc.FINE, Version.FULL, CLASS, "logVersions:200");

        if (Trc.enabled())
            Trc.info(Trc.FINE, Version.CFW_VERSION, CLASS, "logVersions:203");

        if (Trc.enabled())
            Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:206");

        if (Trc.enabled())
            Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor),
                               ", minor="  , Trc.str(sdkMinor),
                               ", revision=", Trc.str(sdkRev),
                               ", release=", Trc.str(sdkRel), CLASS, "logVersions:211");
    }

    /**
     * Check the versions of the ORB and JDK to see if they are compatible
     */
    public static void checkVersions()
    {
            short tmpORB_MAJOR = Version.getVersionMajor();
            short tmpORB_MINOR = Version.getVersionMinor();
        try {

            // COMPATIBILITY RULES
            // ===================
            // this ORB does not need to run on any JDK levels below 1.4.0.

            final String notCompatibleMsg = "Cannot use ORB '" + Version.getBuildLevel() + "' with JDK '" + sdkVersion + "'";

            // A 1.4-or-later ORB needs an SDK of at least 1.4.0. An older ORB needs an SDK below
            // 1.4.0, so both directions are refused.
            if (PartnerVersionUtil.isORB14OrGreater(tmpORB_MAJOR, tmpORB_MINOR)) {
                if (Version.sdkVersionLowerThan(1, 4, 0)) {
                    System.err.println( notCompatibleMsg );
                    throw new IllegalStateException

                    (notCompatibleMsg);
                }
            } else if (!Version.sdkVersionLowerThan(1, 4, 0)) {
                System.err.println( notCompatibleMsg );
                throw new IllegalStateException

                (notCompatibleMsg);
            }
        }
        catch (IllegalStateException ex) {
            Trc.ffdc(ex, CLASS, "checkVersions:241");
            // The caller sees INITIALIZE with COMPLETED_NO. The message carries the text of the
            // IllegalStateException, but it is not attached as the cause.
            throw new INITIALIZE(ex.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Print MAIN to System.out.
     */
    public static void main (String[] args) {
        System.out.println(MAIN);
    }
}
