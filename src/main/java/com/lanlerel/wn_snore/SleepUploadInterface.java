package com.lanlerel.wn_snore;

import java.io.File;

/**
 * uploadDone and uploadFail are called from the upload thread, not the main thread.
 */
public interface SleepUploadInterface {
    public void uploadDone(float score, long voiceStartTime, long voiceEndTime, boolean snore, String filePathOnLine, File file);
    public void uploadFail(String error);
    public void uploadNotNetWork();
}
