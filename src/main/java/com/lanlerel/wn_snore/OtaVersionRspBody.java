/*
 * Holds the server's firmware version list: a return code and a list of version and download-url
 * pairs.
 */
package com.lanlerel.wn_snore;

import java.util.ArrayList;
import java.util.List;

/**
 * The firmware versions the server offers, one item per hardware line ("Ver2..." and "Ver3...").
 */
public class OtaVersionRspBody {
    int retcode = 0;
    /**
     * Starts empty and non-null, so a caller can iterate even when no items were set.
     */
    List<OtaVersion> data = new ArrayList<>();

    public int getRetcode() {
        return retcode;
    }

    public List<OtaVersion> getData() {
        return data;
    }

    public static class OtaVersion {
        String version;
        String url;
    }
}
