/*
 * A plain holder for one sleep segment, with public fields and no checks on state or time order.
 */
package com.lanlerel.wn_snore;

/**
 * One timeline segment: state is "awake", "light" or "deep", stime and etime are epoch milliseconds.
 */
public class SleepModel {
    public String state;
    public long stime;
    public long etime;
}
