/*
 * Small numeric helpers; argmax returns the first index of the largest value, so ties keep the
 * earliest and an empty list gives 0.
 */
package com.lanlerel.wn_snore.sklite;

import java.util.List;

public class MathUtils {
    final static double INFINITY = 1./0.;
    final static double NEGATIVE_INFINITY = -1.0/0.0;
    double tanh(double x){
        return (2 / (1 + Math.pow(Math.E, -2 * x)) - 1);
    }

    public static int argmax(List<Double> l){
        int maxidx=0;
        for(int i=0; i<l.size(); i++){
            if(l.get(i).doubleValue()>l.get(maxidx).doubleValue()){
                maxidx =i;
            }
        }
        return maxidx;
    }
}
