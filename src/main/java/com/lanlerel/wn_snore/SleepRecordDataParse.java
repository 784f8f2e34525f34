/*
 * Turns raw 16-bit little-endian PCM byte chunks into samples and runs periodic analyses on them,
 * reporting through the SleepRecordDataInterface it was given. writeRecordData decodes each chunk
 * into three sample lists (audioEData, sumyData and actionData) and keeps the raw bytes in
 * tempRecordData. When the sample count is a multiple of 400, avboxDataParse checks the newest
 * chunk against the running minimum energy sum_E. On multiples of 4000, minEDataParse refreshes
 * that minimum. At 8000 samples a sleep-energy analysis reports an event and hands the window to
 * signalData. Each list is cleared by the step that consumes it, all under the lock on audioEData.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SleepRecordDataParse implements SleepRecordInterface {
    /**
     * Number of 8000-sample windows analysed so far. It paces the getFile call.
     */
    int loadAudioRecord = 0;
    SleepRecordDataInterface sleepRecordDataInterface = null;
    /**
     * History of per-window energy values. real_Analysis_toList reads it before the newest value
     * is appended.
     */
    List<Float> sleepElist = new ArrayList<>();
    int sleep_event = 0;
    long sleep_time = 0;
    List<Short> audioEData = new ArrayList<>();
    List<Short> sumyData = new ArrayList<>();
    List<Short> actionData = new ArrayList<>();
    /**
     * Raw bytes of the current voice candidate, kept across chunks until avboxDataParse passes
     * them on or drops them. Its sizes count bytes, so 16000 bytes are 8000 samples.
     */
    List<Byte> tempRecordData = new ArrayList<>();
    SleepAlgorithm sleepAlgorithm = new SleepAlgorithm();
    /**
     * 100 marks "no minimum yet": the first reading replaces it, and later readings can only lower
     * it.
     */
    float sum_E = 100;
    /**
     * Number of AVBox rejections in a row.
     */
    int tempFalse = 0;
    int sum_y_index = 0;
    Context mContext;
    ActionModel actionModel = new ActionModel();

    private SleepRecordDataParse() {

    }

    public SleepRecordDataParse(long sleepTime, Context context, SleepRecordDataInterface sleepRecordDataInterface) {
        this.sleepRecordDataInterface = sleepRecordDataInterface;
        this.sleep_time = sleepTime;
        mContext = context;
        sleepElist = new ArrayList<>();
        getFile();
    }

    public void writeRecordData(byte[] recData, int length) {

        // Holding this lock for the whole chunk keeps calls from different threads from
        // interleaving their sample appends and the analyses below.
        synchronized (audioEData) {
            Log.e("recorder_log", "writeRecordData");
            List<Short> newAudioData = new ArrayList<>();
            // The counter is local, so an odd trailing byte in a chunk is stored in tempRecordData
            // but never becomes a sample.
            int count = 0;
            byte tempData = 0;
            for (int i = 0; i < length; i++) {
                tempRecordData.add(recData[i]);
                count++;
                if (count == 1) {
                    tempData = recData[i];
                } else if (count == 2) {
                    int tempData2 = recData[i];
                    // Example: low byte -1 (0xFF) and high byte 1. The shift-or gives -1 because
                    // the low byte sign-extends, and adding (1+1)*256 below gives 511, which is
                    // 0x01FF.
                    double tempSData = (tempData2 << 8) | tempData;

                    //高低字节转整形数据在java中是有问题的，需要这样处理
                    if (tempData < 0) {
                        tempSData += (tempData2 + 1) * 256;
                    }
                    audioEData.add((short) tempSData);
                    sumyData.add((short) tempSData);
                    actionData.add((short) tempSData);
                    newAudioData.add((short) tempSData);
                    count = 0;
                }
            }
            //每400个采样点进行一次人声验证
            if (audioEData.size() % 400 == 0 && audioEData.size() != 0) {
                avboxDataParse(newAudioData);
            }
            //每4000个采样点更新一次能量最小值
            if (audioEData.size() % 4000 == 0 && audioEData.size() != 0) {
                // This runs before the 8000 block, so at exactly 8000 minEDataParse still sees the
                // full audioEData and analyses actionData before the window is cleared.
                minEDataParse();
            }
            //每8000个采样点进行一次睡眠分析
            if (audioEData.size() >= 8000) {
                //获取当前睡眠分析
                float temp_sleep_E = sleepAlgorithm.real_Analysis(audioEData, Constants.Recording_rate, 1);
                // The event is computed against the history before the new value is appended on
                // the next line.
                sleep_event = sleepAlgorithm.real_Analysis_toList(sleepElist, temp_sleep_E);
                sleepElist.add(temp_sleep_E);
                sleepRecordDataInterface.ufvoiceAction(sleep_event);
                loadAudioRecord++;
                audioEDataParse(audioEData);
                // The window must be exactly 8000 samples; a chunk that overshoots skips this step
                // for that window.
                if (loadAudioRecord % Constants.Audio_wav_save_time == 0 && loadAudioRecord != 0 && audioEData.size() == 8000) {
                    getFile();
                }
                // The whole window is dropped, including any samples past 8000 from the last
                // chunk, so each analysis starts from an empty list.
                audioEData.clear();
            }
        }
    }

    public void minEDataParse() {
        //取能量最小值
        float temp_sum_E = sleepAlgorithm.real_Analysis(sumyData, Constants.Recording_rate, Constants.SUMYTIME);
        // Because audioEData is cleared once it reaches 8000, this holds only when the size is
        // exactly 8000.
        if (audioEData.size() % 8000 == 0 && audioEData.size() != 0) {
            actionModel = sleepAlgorithm.action_signal_intensity(actionData, Constants.Recording_rate, 1, SleepAlgorithm.Multiplier, actionModel);
            actionData.clear();
            if (actionModel.isEvent()) {
                //动作事件
                sleepRecordDataInterface.voiceAction();
            }
        }
        if (sum_E == 100) {
            sum_E = temp_sum_E;
        } else {
            sum_E = Math.min(sum_E, temp_sum_E);
        }
        sumyData.clear();
    }

    public void avboxDataParse(List<Short> newAudioData) {
        // The voice threshold is the minimum energy divided by Constants.A. Until a first reading
        // arrives, it is derived from the sentinel 100.
        boolean avBoxFlag = sleepAlgorithm.AVBox(newAudioData, sum_E / Constants.A);
        Log.e("recorder_log", "" + avBoxFlag);
        if (avBoxFlag) {
            tempFalse = 0;
        } else {
            // 8000 bytes are 4000 samples. A shorter candidate is dropped at the first rejection.
            if (tempRecordData.size() > 8000) {
                tempFalse++;
                if (tempFalse >= 3) {
                    // Example: after three rejections with 20000 bytes buffered, the bytes go to
                    // voiceData, the buffer clears and sum_E resets. With exactly 16000 bytes, the
                    // buffer clears and sum_E resets without a callback. Above 80000 bytes, the
                    // buffer is discarded and sum_E is kept.
                    if (tempRecordData.size() >= 16000 && tempRecordData.size() <= 16000 * 5) {
                        if (tempRecordData.size() > 16000) {
                            // This passes the same list object that is cleared right after the
                            // call returns.
                            sleepRecordDataInterface.voiceData(tempRecordData);
                        }
                        tempFalse = 0;
                        tempRecordData.clear();
                        // Restarting the minimum makes the next minEDataParse reading the new
                        // baseline.
                        sum_E = 100;
                    } else {
                        tempFalse = 0;
                        tempRecordData.clear();
                    }
                }
            } else {
                tempFalse = 0;
                tempRecordData.clear();
            }
        }
    }

    public void stopWriteRecordData() {
        // Only this index is reset; buffers, counters and sum_E keep their values.
        sum_y_index = 0;
    }

    public void audioEDataParse(List<Short> audioEData) {
        sleepRecordDataInterface.signalData(audioEData);
    }


    public void getFile() {
    }
}
