/*
 * Computes 13 MFCCs for one frame in a single static call. A direct DFT of the Hamming-windowed
 * frame gives the power of each bin; triangular mel filters sum that power into 26 band energies;
 * an unscaled DCT-II of their logs gives the coefficients. Only the first 512 samples are read, so
 * a shorter array throws.
 */
package com.lanlerel.wn_snore;

/**
 * Mel-frequency cepstral coefficients of one frame of 512 samples of 8000 Hz audio: Hamming window,
 * power spectrum, 26 triangular mel filters up to 4000 Hz, log, DCT-II; 13 coefficients out.
 */
public class MFCC {
    static final int FRAME = 512;
    static final int RATE = 8000;
    static final int FILTERS = 26;
    static final int COEFFICIENTS = 13;

    public static double[] getMFCC(double[] frame) {
        // 512/2+1 = 257 bins, from 0 up to the 4000 Hz Nyquist frequency, 15.625 Hz apart.
        int bins = FRAME / 2 + 1;
        double[] power = new double[bins];
        for (int k = 0; k < bins; k++) {
            double re = 0, im = 0;
            // A plain O(N²) transform: 257 × 512 ≈ 131,000 window-and-rotate steps per frame, with
            // the window recomputed inside the loop.
            for (int n = 0; n < FRAME; n++) {
                double w = frame[n] * (0.54 - 0.46 * Math.cos(2 * Math.PI * n / (FRAME - 1)));
                double angle = 2 * Math.PI * k * n / FRAME;
                re += w * Math.cos(angle);
                im -= w * Math.sin(angle);
            }
            power[k] = (re * re + im * im) / FRAME;
        }
        // 4000 Hz on the mel scale, about 2146 mel.
        double melMax = 2595 * Math.log10(1 + (RATE / 2.0) / 700);
        double[] edges = new double[FILTERS + 2];
        for (int m = 0; m < edges.length; m++) {
            // 28 edges evenly spaced in mel from 0 to melMax, converted back to Hz and then to
            // fractional bin positions. Edge 0 is bin 0 and edge 27 is bin 256.
            double hz = 700 * (Math.pow(10, melMax * m / (FILTERS + 1) / 2595) - 1);
            edges[m] = hz * FRAME / RATE;
        }
        double[] logEnergy = new double[FILTERS];
        for (int m = 0; m < FILTERS; m++) {
            double sum = 0;
            for (int k = 0; k < bins; k++) {
                double weight = 0;
                // The rising side covers (edges[m], edges[m+1]] and the falling side (edges[m+1],
                // edges[m+2]). A bin exactly on the lower edge gets weight 0; one on the peak gets
                // weight 1.
                if (k > edges[m] && k <= edges[m + 1]) {
                    weight = (k - edges[m]) / (edges[m + 1] - edges[m]);
                } else if (k > edges[m + 1] && k < edges[m + 2]) {
                    weight = (edges[m + 2] - k) / (edges[m + 2] - edges[m + 1]);
                }
                sum += weight * power[k];
            }
            // Floored at 1e-10 so a silent frame or an empty band gives about -23 rather than
            // negative infinity.
            logEnergy[m] = Math.log(Math.max(sum, 1e-10));
        }
        double[] mfcc = new double[COEFFICIENTS];
        for (int c = 0; c < COEFFICIENTS; c++) {
            for (int m = 0; m < FILTERS; m++) {
                // A DCT-II basis with no normalisation; coefficient 0 is simply the sum of the 26
                // log energies.
                mfcc[c] += logEnergy[m] * Math.cos(Math.PI * c * (m + 0.5) / FILTERS);
            }
        }
        return mfcc;
    }
}
