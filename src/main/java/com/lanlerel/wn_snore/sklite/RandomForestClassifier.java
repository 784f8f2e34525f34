/*
 * Runs a random forest as a vote of DecisionTreeClassifier trees built from a parsed JSON map. The
 * constructor copies the forest's class list into each tree map and builds the trees once;
 * predict_proba counts each tree's label and predict picks the most voted.
 */
package com.lanlerel.wn_snore.sklite;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RandomForestClassifier implements Classifier{
    List<Integer> classes;
    List dtrees;
    List<DecisionTreeClassifier> _dtrees = new ArrayList<>();

    RandomForestClassifier(List<Integer> classes, List<Map<String ,Object>> dtrees){
        this.classes = classes;
        this.dtrees = dtrees;
        initDtrees(this.dtrees);
    }

    public static RandomForestClassifier fromMap(Map<String ,Object> jsonmap){
        return new RandomForestClassifier(
                (List<Integer>)jsonmap.get("classes"),
                (List)jsonmap.get("dtrees")
        );
    }
    
    void initDtrees(List<Map<String ,Object>> dtrees) {
        // The guard makes repeat calls do nothing; the input maps are modified in place, all
        // sharing one class list.
        if(_dtrees.size()>0)return;
        for(int i=0; i<dtrees.size(); i++){
            dtrees.get(i).put("classes_", classes);
            _dtrees.add(DecisionTreeClassifier.fromMap(dtrees.get(i)));
        }
        Log.e("lenlenlen",_dtrees.size()+"");
    }

    public int[] predict_proba(double[] T){
        int[] classcount = new int[_dtrees.get(0).classes.size()];
        for(int i=0; i<_dtrees.size(); i++){
            int dtc_p = _dtrees.get(i).predict(T);
            // Labels index the count array directly, so they must run from 0 to the class count
            // minus 1; an empty tree list fails at get(0).
            classcount[dtc_p]++;
        }
        return classcount;
    }
    /**
     * The class with the most votes; a tie goes to the lower label.
     */
    public int predict(double[] T){
        int[] votes = predict_proba(T);
        int best = 0;
        for (int i = 1; i < votes.length; i++) {
            if (votes[i] > votes[best]) {
                best = i;
            }
        }
        return best;
    }


}
