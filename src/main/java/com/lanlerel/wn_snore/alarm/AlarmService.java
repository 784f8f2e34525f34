/*
 * Handles each start request on IntentService's worker thread. It posts the sleep notification
 * that opens SnoreMainActivity and reads the "alarm_time" and "task_id" extras. It then schedules
 * a broadcast to AlarmReceiver every 10000 ms, using the task id as request code.
 */
package com.lanlerel.wn_snore.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lanlerel.wn_snore.SleepNotification;
import com.lanlerel.wn_snore.SnoreMainActivity;

public class AlarmService extends IntentService {


    private String alarmDateTime;
    SleepNotification sleepNotification = null;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here so that it already exists when onHandleIntent runs for the first intent.
        sleepNotification = new SleepNotification();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        sleepNotification.openNotification(this, new Intent(this, SnoreMainActivity.class));
        alarmDateTime = intent.getStringExtra("alarm_time");
        // A missing task_id gives 0, the same id KeepServiceUtil.startAlarm sends. Repeated
        // requests with that id reuse, and so replace, one alarm.
        int taskId = intent.getIntExtra("task_id", 0);
        long currentTimeMillis = DateTimeUtil.stringToMillis(alarmDateTime);
        //开启定时任务
        Log.e("beanbean", "onHandleIntent");
        AlarmManagerUtil.sendRepeatAlarmBroadcast(this, taskId,
                AlarmManager.RTC_WAKEUP, currentTimeMillis, 10000, AlarmReceiver.class);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
