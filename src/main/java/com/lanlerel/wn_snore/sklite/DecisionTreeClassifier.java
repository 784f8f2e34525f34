/*
 * Evaluates a scikit-learn style decision tree stored as parallel per-node lists, built directly
 * or through fromMap from parsed JSON keys. Both prediction methods walk from node 0, going left
 * when the chosen feature is at most the node threshold, until a node whose threshold is -2, the
 * leaf marker; predict returns the class with the largest leaf value, predict_proba the truncated
 * leaf values.
 */
package com.lanlerel.wn_snore.sklite;

import java.util.List;
import java.util.Map;

/**
 * A Light weight, standalone Sklearn Decision Tree model implmentation
 */
public class DecisionTreeClassifier implements Classifier {

    // node.children_left
    List<Double> childrenLeft;
    /**
     * These are node-indexed lists: child indices and feature indices arrive as Double from JSON
     * and are cast with intValue when walked.
     */
    List<Double> childrenRight;
    List<Double> threshold;
    List<Double> features;
    List<List<Double>> values;
    List<Double> classes; // classes_
    
    public DecisionTreeClassifier(List<Double> childrenLeft, List<Double> childrenRight, List<Double> threshold, List<Double> features,
                         List<List<Double>> values, List<Double> classes){
        this.childrenLeft = childrenLeft;
        this.childrenRight = childrenRight;
        this.threshold = threshold;
        this.features = features;
        this.values = values;
        this.classes = classes;
    }

    public static DecisionTreeClassifier fromMap(Map jsonmap){
        return new DecisionTreeClassifier(
                (List)jsonmap.get("children_left"),
                (List)jsonmap.get("children_right"),
                (List)jsonmap.get("threshold"),
                (List)jsonmap.get("feature"),
                (List)jsonmap.get("value"),
                (List)jsonmap.get("classes_")
        );
    }

    /**
     * The class counts at the leaf T reaches.
     */
    public int[] predict_proba(double[] T){
        int l = 0;
        while (threshold.get(l).doubleValue() != -2) {
            // Example: T = {0.5, 3.0}, feature 1, threshold 2.0: 3.0 > 2.0, so the walk moves to
            // the right child.
            l = T[features.get(l).intValue()] <= threshold.get(l).doubleValue() ? childrenLeft.get(l).intValue() : childrenRight.get(l).intValue();
        }
        int[] counts = new int[values.get(l).size()];
        for (int i = 0; i < counts.length; i++) {
            // Fractional leaf values, such as weighted counts, are truncated toward zero.
            counts[i] = values.get(l).get(i).intValue();
        }
        return counts;
    }
    public int predict(double[] T){
       return _predict(T, 0);
    }
    int _predict(double[] T, int l){
        if(threshold.get(l).doubleValue()!=-2){
            // not leaf node
            if(T[features.get(l).intValue()] <= threshold.get(l).doubleValue()){
                return _predict(T, childrenLeft.get(l).intValue());
            }
            else{
                return _predict(T, childrenRight.get(l).intValue());
            }

        }
        else{
                // leaf node
                // argmax of value
                return classes.get(MathUtils.argmax(values.get(l))).intValue();

        }
    }

}
