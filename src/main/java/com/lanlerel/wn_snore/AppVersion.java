/*
 * Holds the offered app version and its download address, and tells whether that version is newer
 * than the installed one.
 */
package com.lanlerel.wn_snore;

/**
 * The app version the server offers and the address it is downloaded from.
 */
public class AppVersion {
    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Compares the version names part by part as numbers, so 1.10 is newer than 1.9 and 1.2.1
     * newer than 1.2. A part that is not a number throws NumberFormatException.
     */
    public boolean isNewerThan(String installed) {
        // Missing parts count as 0, so 1.2 against 1.2.0 is equal and gives false; a null version
        // or installed name throws.
        String[] offered = version.split("\\."), own = installed.split("\\.");
        for (int i = 0; i < Math.max(offered.length, own.length); i++) {
            int a = i < offered.length ? Integer.parseInt(offered[i]) : 0;
            int b = i < own.length ? Integer.parseInt(own[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
