/*
 * Response wrapper pairing an integer return code, default 0, with an AppVersion payload that
 * starts as a newly constructed instance, so getData is non-null until setData replaces it.
 */
package com.lanlerel.wn_snore;

public class AppVersionRspBody {
    int retcode = 0;
    AppVersion data = new AppVersion();

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public AppVersion getData() {
        return data;
    }

    public void setData(AppVersion data) {
        this.data = data;
    }
}
