/*
 * Contract for models that turn a feature vector into a label or per-class counts.
 */
package com.lanlerel.wn_snore.sklite;

public interface Classifier {
    public int predict(double[] T);
    public int[] predict_proba(double[] T);
}
