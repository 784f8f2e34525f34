/*
 * Sends one recorded clip with its start and end times to the server through UploadFile, and
 * reports the outcome to a SleepUploadInterface. uploadFileAndData puts rawtype, begin and end
 * into the form fields and starts the upload on UploadFile's background thread. It then parses the
 * JSON reply as UploadSnorResponesModel. A success hands over the score, snore flag and server
 * file path; any other result goes to uploadFail.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SleepRecordUpload {

    long voiceStartTime;
    long voiceEndTime;
    SleepUploadInterface sleepUploadInterface = null;
    File file = null;
    double[][] mfcc_data = null;
    double[][] pca_data = null;

    private SleepRecordUpload() {
    }

    public SleepRecordUpload(File file, double[][] pca_data, double[][] mfcc_data, long voiceStartTime, long voiceEndTime, SleepUploadInterface sleepUploadInterface) {
        this.file = file;
        this.pca_data = pca_data;
        this.mfcc_data = mfcc_data;
        this.voiceStartTime = voiceStartTime;
        this.voiceEndTime = voiceEndTime;
        this.sleepUploadInterface = sleepUploadInterface;
    }

    public void uploadFileAndData(Context context, String token) {
        try {
            Gson gson = new Gson();
            // SimpleDateFormat uses the device's default time zone, so begin and end are sent as
            // local wall-clock times.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, Object> param = new HashMap<>();
            param.put("rawtype", 1);
            param.put("begin", dateFormat.format(new Date(voiceStartTime)));
            param.put("end", dateFormat.format(new Date(voiceEndTime)));
            //上传文件
            UploadFile uploadFile = new UploadFile(file, param);
            // execute returns as soon as its thread starts, so this method ends before either
            // callback runs. The catch below only covers the setup steps here.
            uploadFile.execute(context, token, new UploadFile.onHttpback() {
                @Override
                public void onSuccess(String result, File file) {
                    Log.e("upload_log", result);
                    // If this throws, the exception reaches the catch in httpFileUpload, which
                    // then also calls onFail.
                    UploadSnorResponesModel uploadSnorResponesModel = gson.fromJson(result, UploadSnorResponesModel.class);
                    Log.e("upload_log", result);
                    // Only retcode 0 counts as success. Any other code hands the raw response body
                    // to uploadFail.
                    if (uploadSnorResponesModel.getRetcode() == 0) {
                        sleepUploadInterface.uploadDone(uploadSnorResponesModel.getData().getScore(), voiceStartTime, voiceEndTime, uploadSnorResponesModel.isSnore(), uploadSnorResponesModel.getData().getFile(), file);
                    } else {
                        sleepUploadInterface.uploadFail(result);
                    }
                }

                @Override
                public void onFail(File file) {
                    // An empty string marks a transport or parsing failure; a server-side
                    // rejection instead carries the response body.
                    sleepUploadInterface.uploadFail("");
                }
            });

        } catch (Exception e) {

        }

    }
}
