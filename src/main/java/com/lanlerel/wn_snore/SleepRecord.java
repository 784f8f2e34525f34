/*
 * Process-wide recorder that captures mono 16-bit PCM from the microphone and streams it to
 * sleepRecordInterface on a background thread. startRecord creates the AudioRecord lazily and
 * starts a reader thread. stopRecord clears isRecord, which ends the reader loop, then stops and
 * releases the recorder.
 */
package com.lanlerel.wn_snore;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class SleepRecord {

    private SleepRecord() {}

    public static SleepRecord mInstance;

    public static synchronized SleepRecord getInstance() {
        if (mInstance == null){
            mInstance = new SleepRecord();
        }
        return mInstance;
    }


    private int bufferSizeInBytes = 800;
    private AudioRecord audioRecord = null;
    private boolean isRecord = false;
    /**
     * Must be set before startRecord, because the reader thread calls it for every chunk.
     */
    public SleepRecordInterface sleepRecordInterface = null;


    public void startRecord(){
        isRecord = true;
        Log.e("devtag","start record");
        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, Constants.Recording_rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes);
        }
        audioRecord.startRecording();
        new Thread(new AudioRecordThread()).start();
    }

    public void stopRecord(){
        try {
            if (audioRecord != null) {
                isRecord = false;
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            // A recorder that fails to stop is still released, so the next start builds a new one.
            audioRecord.release();
            audioRecord = null;
        }
    }

    public class AudioRecordThread implements Runnable {
        @Override
        public void run() {
            // Copies the reference so that stopRecord nulling the field does not affect this loop.
            AudioRecord record = audioRecord;
            byte[] buffer = new byte[bufferSizeInBytes];
            while (isRecord) {
                int length = record.read(buffer, 0, bufferSizeInBytes);
                if (length > 0) {
                    // The same buffer is refilled on the next read, so the callee must copy the
                    // first length bytes before returning.
                    sleepRecordInterface.writeRecordData(buffer, length);
                }
            }
            // Called once after the loop exits, letting the receiver finish its output.
            sleepRecordInterface.stopWriteRecordData();
        }
    }
}
