package com.lanlerel.wn_snore;

import java.io.File;

/**
 * uploadDone and uploadFial are called from the upload thread, not the main thread.
 */
public interface SleepUploadInterface {
    public void uploadDone(float score, long voiceStarTime, long voiceEndTime, boolean snore, String filePathOnLine, File file);
    public void uploadFial(String error);
    public void uploadNotNetWork();
}
