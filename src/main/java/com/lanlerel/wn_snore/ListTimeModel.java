/*
 * Holds one record's sleep entries, snore entries and a sleep time; both lists start empty and not
 * null, and each setter replaces its list by reference.
 */
package com.lanlerel.wn_snore;

import java.util.ArrayList;
import java.util.List;

public class ListTimeModel {
    private List<SleepModel> data=new ArrayList<>();
    private List<SnoreModel> snoredata=new ArrayList<>();
    private long sleeptime;
    public long getSleeptime() {
        return sleeptime;
    }

    public void setSleeptime(long sleeptime) {
        this.sleeptime = sleeptime;
    }

    public List<SnoreModel> getSnoredata() {
        return snoredata;
    }

    public void setSnoredata(List<SnoreModel> snoredata) {
        this.snoredata = snoredata;
    }

    public List<SleepModel> getData() {
        return data;
    }

    public void setData(List<SleepModel> data) {
        this.data = data;
    }
}
