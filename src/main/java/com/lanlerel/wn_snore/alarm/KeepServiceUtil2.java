/*
 * Keeps sleep work alive while the screen is off: one instance owns a partial wake lock made in
 * the constructor, a looping near-silent media player, and the start of AlarmService with a time
 * ten seconds ahead. startAlarm starts that service and then takes the wake lock; wakeLockClose
 * and stopPlayKeep undo the lock and the player.
 */
package com.lanlerel.wn_snore.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

public class KeepServiceUtil2 {
    Context context = null;
    PowerManager pm = null;
    PowerManager.WakeLock wl = null;

    private KeepServiceUtil2() {
    }

    @SuppressLint("InvalidWakeLockTag")
    public KeepServiceUtil2(Context context) {
        this.context = context;
         pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
         // The lock is only created here; nothing is held until wakeLockOpen.
         wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SLEEP_SERVICE");
    }

    public void wakeLockClose() {
        try {
            // Releasing an unheld lock throws; the catch makes a close before any open, or a
            // second close, a no-op.
            wl.release();
        } catch (Exception e) {

        }

    }

    public void wakeLockOpen() {
        try {
            // Wake locks count acquisitions by default, so acquiring only when unheld keeps the
            // count at one and one release frees it; with no timeout the lock stays until then.
            if (!wl.isHeld()) {
                wl.acquire();
            }
        } catch (Exception e) {

        }
    }

    public MediaPlayer mediaPlayer =null;
    /**
     * A new looping player is built, and prepared before it starts, only when none exists or the
     * current one is not playing; that one is released first. A playing one is left as is. Without
     * its data source no player starts.
     */
    public void playKeep(){
        if (mediaPlayer!=null){
            if (!mediaPlayer.isPlaying()){
                mediaPlayer.release();
                mediaPlayer= new MediaPlayer();
                try {
                    mediaPlayer.setDataSource("https://media.example/rawdata/Music_keep.wav");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The player holds its own partial wake lock while playing, and the volume is set
                // near zero so the loop is practically inaudible.
                mediaPlayer.setWakeMode(context,PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0.000001f, 0.000001f);

                mediaPlayer.start();
            }
        }else {
            mediaPlayer= new MediaPlayer();
            try {
                mediaPlayer.setDataSource("https://media.example/rawdata/Music_keep.wav");
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.setWakeMode(context,PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.000001f, 0.000001f);

            mediaPlayer.start();
        }

    }
    public void stopPlayKeep(){
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public   void startAlarm(){// 开启定时服务
        Log.e("beanbean","startAlarm");
        Intent intent = new Intent(context,AlarmService.class);
        String time = DateTimeUtil.getNLaterDateTimeString(Calendar.SECOND,10);

        intent.putExtra("alarm_time", time);
        intent.putExtra("task_id", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判断系统版本是否为android 8以上
            // From Android 8 on, starting a service from the background needs
            // startForegroundService, and the service must then promote itself to the foreground.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        wakeLockOpen();
    }

}
