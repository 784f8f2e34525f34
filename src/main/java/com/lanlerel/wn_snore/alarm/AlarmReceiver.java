/*
 * Target of the repeating alarm that AlarmService schedules; each broadcast only writes a log
 * line.
 */
package com.lanlerel.wn_snore.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;


public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("beanbean", "AlarmReceiver");
    }
}
