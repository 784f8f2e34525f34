/*
 * Holds app-wide fixed values: the audio recording format, file name prefixes and suffixes,
 * preference file and key names, and snoring timing thresholds.
 */
package com.lanlerel.wn_snore;

public class Constants {
    public static final int A=525;
    public static final float AVBOXTIME=0.05f;
    public static final float SUMYTIME=0.5f;
    public static final int Recording_channel=1;
    public static final int Recording_depth=16;
    /**
     * One channel at 16 bits and 8000 samples per second gives 16,000 bytes of raw audio per
     * second.
     */
    public static final int Recording_rate=8000;
    //录制及持续时间，用来保存录音文件
    public static final int Audio_wav_save_time=15*60;
    public static final String Local_SharedPreferen_name="wn_snore";
    public static final String Snor_file_suffix=".wav";
    public static final String breathe_file_suffix=".mp3";
    public static final String monitor_suffix=".mp3";
    public static final String Snor_wav_name="Dreamlight_snor_";
    public static final String Token_Save_name="token";
    public static final int Minimum_snoring_time=2;
    public static final int Maximum_snoring_time=5;
    public static final int Snoring_interference=3;
    public static final String DarkModel_Name="DarkModel";
    public static final String Vibration_Name="Vibration";
    public static final String Nick_name="nick_name";
    //动态效果每步的时间
    public static final int ACTIONTIME =1;
}
