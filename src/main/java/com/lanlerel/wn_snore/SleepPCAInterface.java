package com.lanlerel.wn_snore;

import java.io.File;

/**
 * Callback that delivers two PCA feature matrices together with start and end times and a file.
 */
public interface SleepPCAInterface {
    /**
     * pca特征参数
     */
    void returnPCAData(double[][] TxSig, double[][] RxSig, long starttime, long endtime, File path);
}
