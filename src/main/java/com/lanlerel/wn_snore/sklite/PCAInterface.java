/*
 * Callback receiving a recording file's PCA embedding and its time span.
 */
package com.lanlerel.wn_snore.sklite;

import java.io.File;

public interface PCAInterface {
    void pcafinish(double[][] PCA_embedding, File file, long stime, long etime);
}
