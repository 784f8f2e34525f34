/*
 * A read-only holder of the upload answer: a return code, a snore flag and a nested Data with
 * score and file name, exposed only through getters.
 */
package com.lanlerel.wn_snore;

/**
 * The server's answer to an uploaded recording: whether it is a snore, its score and the stored file.
 */
public class UploadSnorResponesModel {
    private int retcode;
    private boolean snore;
    /**
     * Created up front, so getData returns an object even when nothing else is assigned.
     */
    private Data data = new Data();

    public int getRetcode() {
        return retcode;
    }

    public boolean isSnore() {
        return snore;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private float score;
        private String file;

        public float getScore() {
            return score;
        }

        public String getFile() {
            return file;
        }
    }
}
