/*
 * A read-only view of a snore record through getters. There are no setters, so only code in the
 * same package can set the fields, and nothing checks them.
 */
package com.lanlerel.wn_snore;

/**
 * One snore recording: its start and end time, the server's score and the local WAV file.
 */
public class SnoreModel {
    long stime;
    long etime;
    float score;
    String filepath;

    public long getStime() {
        return stime;
    }

    public long getEtime() {
        return etime;
    }

    public float getScore() {
        return score;
    }

    public String getFilepath() {
        return filepath;
    }
}
