// Stand-in for the maker's app upgrade library: the shared upgrade client. There is no upgrade
// server; a test offers a version with offerNewVersion, and a check finds it when it is newer
// than the installed version.
package com.obtatec.appupgrade.common;

public class FactoryAppUpgrade {
    private static GnAppUpgrade sInstance;
    private static String sOfferedVersion;
    private static String sOfferedNote;

    public static synchronized IGnAppUpgrade getGnAppUpgrade() {
        if (sInstance == null) {
            sInstance = new GnAppUpgrade();
        }
        return sInstance;
    }

    // Spelt as the app calls it. Drops the shared client; callbacks it still has pending are not
    // delivered.
    public static synchronized void destoryGnAppUpgrade() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    // For tests: the server now offers this version with this release note.
    public static synchronized void offerNewVersion(String versionName, String releaseNote) {
        sOfferedVersion = versionName;
        sOfferedNote = releaseNote;
    }

    static synchronized String[] offer() {
        return sOfferedVersion == null ? null : new String[] {sOfferedVersion, sOfferedNote};
    }
}
