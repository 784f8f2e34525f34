/*
 * Wraps AlarmManager to set, repeat and cancel alarms that broadcast an explicit Intent to a given
 * receiver class. Every method builds its PendingIntent from the context, the flag as request code
 * and the class, with no extras. An alarm can therefore be cancelled only with the same flag and
 * class it was set with.
 */
package com.lanlerel.wn_snore.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class AlarmManagerUtil {
	//获取AlarmManager系统服务
	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/*
	 * 一次性闹钟
	 * @param context
	 * @param flag :对应实际中的requestCode，用于区分不同的闹钟
	 * @param action :闹钟类型
	 * @param triggerAtTime :闹钟执行时间
	 */
	@SuppressLint("NewApi")
	public static void sendAlarmBroadcast(Context context, int flag, int action, long triggerAtTime
			, Class<?> clz) {
		AlarmManager alarmManager = getAlarmManager(context);
		Intent taskIntent = new Intent(context, clz);
		// With flags 0, getBroadcast returns the existing matching PendingIntent if there is one.
		// Setting again with the same flag and class replaces the earlier alarm instead of adding
		// a second one.
		PendingIntent taskpending = PendingIntent.getBroadcast(context, flag, taskIntent, 0);
		// From API 19 on, set is inexact, so the system may deliver the broadcast later than
		// triggerAtTime.
		alarmManager.set(action, triggerAtTime, taskpending);

	}

	/*
	 * 取消闹钟
	 * @param context
	 * @param flag :对应实际中的requestCode，用于区分不同的闹钟
	 */
	public static void cancelAlarmBroadcast(Context context, int flag, Class<?> clz) {
		AlarmManager alarmManager = getAlarmManager(context);
		Intent taskIntent = new Intent(context, clz);
		PendingIntent taskpending = PendingIntent.getBroadcast(context, flag, taskIntent, 0);
		// This removes every alarm whose PendingIntent matches. A flag or class that matches
		// nothing leaves all alarms in place.
		alarmManager.cancel(taskpending);
	}

	/*
	重复闹钟，从当前的开机时间开始
	@param context
	@param flag  :对应实际中的requestCode，用于区分不同的闹钟
	@param action :闹钟类型
	@param intervalMillis //闹钟执行的周期
	*/
	public static void sendRepeatAlarmBroadcast(Context context, int flag, int action, long triggerAtTime
			, long intervalMillis, Class<?> clz) {
		AlarmManager alarmManager = getAlarmManager(context);
		Log.e("beanbean", "sendRepeatAlarmBroadcast");
		Intent taskIntent = new Intent(context, clz);
		PendingIntent taskpending = PendingIntent.getBroadcast(context, flag, taskIntent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The first delivery is at SystemClock.elapsedRealtime(), the time since boot, and
			// then every intervalMillis. Since API 19, repeating alarms are inexact.
			alarmManager.setRepeating(action, SystemClock.elapsedRealtime(), intervalMillis, taskpending);
		} else {
			alarmManager.setRepeating(action, SystemClock.elapsedRealtime(), intervalMillis, taskpending);
		}
	}
}
