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
}
