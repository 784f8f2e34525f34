package com.lanlerel.wn_snore;

import java.util.List;

/**
 * Callbacks for recorded audio: raw samples, snore voice bytes, detected actions and events, and
 * upload of a saved file by path.
 */
public interface SleepRecordDataInterface {


    /**
     * 鼾声的语音数据
     */
    void voiceData(List<Byte> voicedata);

    /**
     * 原始的信号数据
     */
    void signalData(List<Short> signaldata);

    /**
     * 鼾声检测的动作
     */
    void voiceAction();

    void ufvoiceAction(int sleepEvent);

    /**
     * 语音数据上传
     */
    void uploadFile(String path);
}
