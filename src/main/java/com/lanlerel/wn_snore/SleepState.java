/*
 * Tracks sleep stage with a counter-driven state machine over Awake, LightSleep and DeepSleep, and
 * keeps a timeline of stage segments that it saves after every step. run takes one event string
 * ("none", "action", "sleep" or "awake") and updates newState, stateCount and sleepCount. It then
 * either stretches the last SleepModel's etime or appends a new segment when the stage changed.
 * The whole list is written as JSON into the sleepdata row whose sleeptime equals createtime,
 * inserting the row the first time. initial must be called before run, because it supplies the
 * database and creates sleepData.
 */
package com.lanlerel.wn_snore;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SleepState {
    String[] states = new String[]{"Awake", "LightSleep", "DeepSleep"};
    String InitialState = "Awake";
    SharedPreferences sharedPreferences;
    Gson gson = new Gson();
    String[] Event = new String[]{"none", "action", "sleep", "awake"};
    String newState = InitialState;
    int stateCount = 0;
    int sleepCount = 0;
    /**
     * Number of "none" events needed while Awake before switching to LightSleep.
     */
    int AwakeValue = 600;
    /**
     * Count in LightSleep at which DeepSleep starts.
     */
    int LightSleepValue = 90 * 60;
    /**
     * Loaded into stateCount on entering DeepSleep, where it counts down. DeepSleep therefore ends
     * after at most 3600 none or sleep events, or sooner on action or awake.
     */
    int DeepSleepValue = 60 * 60;
    int actionWeight = 2;
    /**
     * This is added to the int stateCount with +=, which narrows back to int: from 5 the result is
     * (int)6.1, which is 6.
     */
    float sleepWeight = 1.1f;
    long createtime = 0;
    /**
     * Null until initial is called.
     */
    public List<SleepModel> sleepData = null;
    SQLiteDatabase db = null;

    public List<SleepModel> getSleepModes() {
        return sleepData;
    }

    public void initial(long createTime, SharedPreferences sharedPreferences, SQLiteDatabase db) {
        this.createtime = createTime;
        // Only newState is reset here; stateCount and sleepCount keep whatever the previous
        // session left.
        newState = InitialState;
        this.sharedPreferences = sharedPreferences;
        this.db = db;
        sleepData = new ArrayList<>();
    }


    public String run(String Event_) {
        // One timestamp serves as both the start and end of a new segment, and as the end of an
        // extended one.
        long nowTime = System.currentTimeMillis();
        //初始状态
        if (newState.equals(states[0])) {

            if (Event_.equals(Event[0])) {
                stateCount++;
                if (stateCount >= AwakeValue) {
                    stateCount = 0;
                    newState = states[1];
                }
            } else if (Event_.equals(Event[1])) {
                // From 1, an action gives -1; the next action then resets the count to 0 because
                // it is below 1.
                if (stateCount >= 1) {
                    stateCount = stateCount - actionWeight;
                } else {
                    stateCount = 0;
                }
            } else if (Event_.equals(Event[2])) {
                // sleepCount is reset only on this transition, so two sleep events anywhere in
                // Awake, even far apart, switch to LightSleep.
                sleepCount++;
                if (sleepCount >= 2) {
                    newState = states[1];
                    stateCount = 0;
                    sleepCount = 0;
                }
            } else if (Event_.equals(Event[3])) {
                // An awake event restarts the 600-event countdown but keeps sleepCount.
                stateCount = 0;

            }
        } else if (newState.equals(states[1])) {
            //浅睡
            if (Event_.equals(Event[0])) {
                stateCount++;
                if (stateCount >= LightSleepValue) {
                    // Example: after 5400 counted events in LightSleep, DeepSleep starts with a
                    // counter of 3600.
                    stateCount = DeepSleepValue;
                    newState = states[2];
                }
            } else if (Event_.equals(Event[2])) {
                stateCount += sleepWeight;
                if (stateCount >= LightSleepValue) {
                    stateCount = DeepSleepValue;
                    newState = states[2];

                }
            } else if (Event_.equals(Event[1])) {
                if (stateCount >= 1) {
                    stateCount = stateCount - actionWeight;
                } else {
                    stateCount = 0;
                }
            } else if (Event_.equals(Event[3])) {
                stateCount = 0;
                newState = states[0];
            }
        } else if (newState.equals(states[2])) {
            //深睡
            if (Event_.equals(Event[0]) || Event_.equals(Event[2])) {
                // In DeepSleep both none and sleep events count down toward LightSleep.
                stateCount = stateCount - 1;
                if (stateCount <= 0) {
                    stateCount = 0;
                    newState = states[1];
                }
            } else if (Event_.equals(Event[1])) {
                // An action costs 2. At 2 or less, the state drops to LightSleep with a counter of
                // 0, so light-sleep progress restarts.
                if (stateCount > actionWeight) {
                    stateCount = stateCount - actionWeight;
                } else {
                    stateCount = 0;
                    newState = states[1];
                }
            } else if (Event_.equals(Event[3])) {
                stateCount = 0;
                newState = states[0];
            }
        }
        Log.e("sleep", "return:" + newState);
        // The first call opens a zero-length segment. An event string matching no branch still
        // extends the current segment and saves it.
        if (sleepData.size() == 0) {
            SleepModel sleepModel = new SleepModel();
            sleepModel.stime = nowTime;
            sleepModel.etime = nowTime;
            if (newState.equals("Awake")) {
                sleepModel.state = "awake";
            } else if (newState.equals("LightSleep")) {
                sleepModel.state = "light";
            } else if (newState.equals("DeepSleep")) {
                sleepModel.state = "deep";
            }
            sleepData.add(sleepModel);
        } else {
            // Segment labels are lowercase ("awake", "light", "deep") and differ from the state
            // names. The last label decides whether to extend that segment or append a new one.
            if (sleepData.get(sleepData.size() - 1).state.equals("awake")) {
                if (newState.equals(states[0])) {
                    sleepData.get(sleepData.size() - 1).etime = nowTime;
                } else if (newState.equals(states[1])) {
                    SleepModel sleepModel = new SleepModel();
                    sleepModel.stime = nowTime;
                    sleepModel.state = "light";
                    sleepModel.etime = nowTime;
                    sleepData.add(sleepModel);
                } else if (newState.equals(states[2])) {
                    SleepModel sleepModel = new SleepModel();
                    sleepModel.stime = nowTime;
                    sleepModel.state = "deep";
                    sleepModel.etime = nowTime;
                    sleepData.add(sleepModel);
                }

            } else if (sleepData.get(sleepData.size() - 1).state.equals("light")) {
                if (newState.equals(states[0])) {
                    SleepModel sleepModel = new SleepModel();
                    sleepModel.stime = nowTime;
                    sleepModel.state = "awake";
                    sleepModel.etime = nowTime;
                    sleepData.add(sleepModel);
                } else if (newState.equals(states[1])) {
                    sleepData.get(sleepData.size() - 1).etime = nowTime;
                } else if (newState.equals(states[2])) {
                    SleepModel sleepModel = new SleepModel();
                    sleepModel.stime = nowTime;
                    sleepModel.state = "deep";
                    sleepModel.etime = nowTime;
                    sleepData.add(sleepModel);
                }

            } else if (sleepData.get(sleepData.size() - 1).state.equals("deep")) {
                if (newState.equals(states[0])) {
                    SleepModel sleepModel = new SleepModel();
                    sleepModel.stime = nowTime;
                    sleepModel.state = "awake";
                    sleepModel.etime = nowTime;
                    sleepData.add(sleepModel);
                } else if (newState.equals(states[1])) {
                    SleepModel sleepModel = new SleepModel();
                    sleepModel.stime = nowTime;
                    sleepModel.state = "light";
                    sleepModel.etime = nowTime;
                    sleepData.add(sleepModel);
                } else if (newState.equals(states[2])) {
                    sleepData.get(sleepData.size() - 1).etime = nowTime;
                }

            }
        }
        // The full list is serialized on every call, so the write grows with the number of
        // segments.
        String sleepDataStr = gson.toJson(sleepData);
        // Every row for this session is read, and the loop keeps the last row's value.
        Cursor cursor = db.query("sleepdata", new String[]{"sleeplist"}, "sleeptime = ?", new String[]{createtime + ""}, null, null, null);
        String saveStr = "";
        while (cursor.moveToNext()) {
            saveStr = cursor.getString(cursor.getColumnIndex("sleeplist"));
        }
        cursor.close();
        Log.e("savesave", saveStr);
        // No matching row leaves saveStr empty, so a row is inserted; otherwise the row is
        // overwritten with the full list.
        if (saveStr.equals("")) {
            ContentValues values = new ContentValues();
            values.put("sleeplist", sleepDataStr);
            values.put("sleeptime", createtime);
            db.insert("sleepdata", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("sleeplist", sleepDataStr);
            db.update("sleepdata", values, "sleeptime = ?", new String[]{createtime + ""});
        }
        return newState;
    }


}
