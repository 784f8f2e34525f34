/*
 * Keeps the app process alive in the background in two ways: a partial wake lock held for a
 * bounded time, and a looping, near-silent audio track. startAlarm starts AlarmService with an
 * alarm time ten seconds ahead and task id 0, then takes the wake lock. The lock and the player
 * live in fields, so the methods act on the same objects across calls.
 */
package com.lanlerel.wn_snore.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.lanlerel.wn_snore.R;

import java.util.Calendar;

public class KeepServiceUtil {
    PowerManager pm;
    PowerManager.WakeLock wl;
    public MediaPlayer mediaPlayer;
    Context context;


    private KeepServiceUtil() {
        context = null;
        pm = null;
        wl = null;
        mediaPlayer = null;
    }

    @SuppressLint("InvalidWakeLockTag")
    public KeepServiceUtil(Context mcontext) {
        context = mcontext;
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SLEEP_SERVICE");
    }

    public void wakeLockClose() {
        try {
            // release throws when the lock is not held, such as after its timeout has passed. The
            // exception is swallowed, so calling this twice does no harm.
            wl.release();
        } catch (Exception e1) {
        }
    }

    public void wakeLockOpen() {
        try {
            // The timeout is 3000000 ms, which is 50 minutes; after it the system releases the
            // lock by itself.
            wl.acquire(3000000);
        } catch (Exception e) {
        }
    }

    // 循环播放几乎无声的音乐，使进程保持运行
    public void playKeep() {
        // A player that is not playing is released and replaced by a new one, because a stopped
        // MediaPlayer cannot start again without being prepared.
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.release();
                // MediaPlayer.create returns an already prepared player, so start can follow
                // directly without prepare.
                mediaPlayer = MediaPlayer.create(this.context, R.raw.awakemusic);
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0.000001f, 0.000001f);
                mediaPlayer.start();
            }
        } else {
            mediaPlayer = MediaPlayer.create(this.context, R.raw.awakemusic);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.000001f, 0.000001f);
            mediaPlayer.start();
        }
    }

    public void stopPlayKeep() {
        // stop leaves the player stopped but not released. The next playKeep sees it is not
        // playing, releases it and builds a new one.
        if (mediaPlayer != null)
            mediaPlayer.stop();
    }

    public void startAlarm() {
        Log.e("beanbean", "startAlarm");
        Intent mIntent = new Intent(this.context, AlarmService.class);
        // The time is formatted by DateTimeUtil, and AlarmService parses it back with
        // stringToMillis, so both sides depend on the same format.
        mIntent.putExtra("alarm_time", DateTimeUtil.getNLaterDateTimeString(Calendar.SECOND, 10));
        mIntent.putExtra("task_id", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(mIntent);
        } else {
            this.context.startService(mIntent);
        }
        wakeLockOpen();
    }


}
