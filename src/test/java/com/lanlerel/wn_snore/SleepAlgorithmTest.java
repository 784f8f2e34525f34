/*
 * Checks that SleepAlgorithm.wavDataToMFCC turns 12000 samples of a loud 150 Hz tone into one row
 * of 360 finite values, does the same for 16000 samples of near-silent hiss, and gives rows that
 * are not equal.
 */
package com.lanlerel.wn_snore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SleepAlgorithmTest {
    SleepAlgorithm algorithm = new SleepAlgorithm();

    /**
     * Samples a sine at an assumed 8000 Hz rate, sample i being amplitude·sin(2π·hz·i/8000); for
     * 150 Hz that is a period of 8000/150 ≈ 53.3 samples.
     */
    static List<Double> tone(double hz, double amplitude, int samples) {
        List<Double> data = new ArrayList<>();
        for (int i = 0; i < samples; i++) {
            data.add(amplitude * Math.sin(2 * Math.PI * hz * i / 8000));
        }
        return data;
    }

    @Test
    public void mfccOfToneAndQuietHissAreFiniteAndDiffer() {
        List<Double> hiss = new ArrayList<>();
        Random random = new Random(1);
        // Each value is -1, 0 or 1, from a Random seeded with 1, so the hiss is the same on every
        // run.
        for (int i = 0; i < 16000; i++) {
            hiss.add((double) (random.nextInt(3) - 1));
        }
        double[][] tone = algorithm.wavDataToMFCC(tone(150, 8000, 12000));
        double[][] quiet = algorithm.wavDataToMFCC(hiss);
        assertEquals(1, tone.length);
        assertEquals(360, tone[0].length);
        assertEquals(360, quiet[0].length);
        for (int i = 0; i < 360; i++) {
            assertTrue(Double.isFinite(tone[0][i]) && Double.isFinite(quiet[0][i]));
        }
        // Only the first row of each is compared; a result that ignored its input would make the
        // rows equal and fail here.
        assertFalse(Arrays.equals(tone[0], quiet[0]));
    }
}
