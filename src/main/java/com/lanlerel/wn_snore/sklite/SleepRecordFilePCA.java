/*
 * Background task that decodes a recording file into 16-bit samples, then on the main thread turns
 * them into MFCC features, projects those with the given PCA mean and components, and hands the
 * result, file and times to the callback. doInBackground fills the samples list, which
 * onPostExecute reads afterwards; AsyncTask runs them in that order, and an exception returned
 * from the first skips the second.
 */
package com.lanlerel.wn_snore.sklite;

import android.content.Context;
import android.os.AsyncTask;

import com.lanlerel.wn_snore.SleepAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class SleepRecordFilePCA extends AsyncTask {

    Context mContext = null;
    File file = null;
    double[][] components;
    double[] pca_embedding_mean;
    PCAInterface pcaInterface = null;
    long stime;
    long etime;
    private List<Double> samples= new ArrayList<>();

    private SleepRecordFilePCA() {
    }

    public SleepRecordFilePCA(Context mContext, File file, double[][] components, double[] pca_embedding_mean, PCAInterface pcaInterface, long stime, long etime) {
        super();
        this.mContext = mContext;
        this.file = file;
        this.components = components;
        this.pca_embedding_mean = pca_embedding_mean;
        this.pcaInterface = pcaInterface;
        this.stime = stime;
        this.etime = etime;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            int len = inputStream.available();
            byte[] bytes = new byte[len];
            inputStream.read(bytes, 0, len);

            inputStream.close();

            // 以2个字节为单位，还原wav音频数据
            byte bitlow = 0;
            int i = 0;
            // Bytes are paired low then high, as little-endian 16-bit samples; an odd trailing
            // byte is dropped.
            for (byte b : bytes) {
                ++i;
                if (i == 1) {
                    bitlow = b;
                } else if (i == 2) {
                    double one = 0;
                    int high = b;
                    if (bitlow < 0) {
                        // Java bytes are signed, so a negative low byte subtracts 256; adding one
                        // to high adds it back. Example: low 0xFF (-1), high 0x00 gives 1*256 - 1
                        // = 255, and low 0x34, high 0x12 gives 18*256 + 52 = 4660.
                        high++;
                    }
                    one = high * 256 + bitlow;


                        samples.add(Double.valueOf(one));

                    i = 0;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return e;
        }
        return null;
    }

    /**
     * o is the exception when the file could not be read; then nothing is computed or reported.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o != null) {
            return;
        }
        SleepAlgorithm sleepAlgorithm = new SleepAlgorithm();
        double[][] mfccResult = sleepAlgorithm.wavDataToMFCC(samples);

        double[][] pcaResult = sleepAlgorithm.PCA_transform(mfccResult, pca_embedding_mean, components);
        pcaInterface.pcafinish(pcaResult,file,stime,etime);
    }
}
