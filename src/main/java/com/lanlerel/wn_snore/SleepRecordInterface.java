/*
 * Calls for feeding recorded PCM bytes to a parser and ending input.
 */
package com.lanlerel.wn_snore;

public interface SleepRecordInterface {
    public void writeRecordData(byte[] recData,int length);
    public void stopWriteRecordData();
}
