/*
 * Shows a launch screen for 3 s and then opens the login screen when no token is stored, or the
 * main screen when one is. The saved night-mode choice is applied when the screen is created. A
 * Timer thread sends a message to a Handler on the main thread, and onDestroy cancels both so that
 * nothing opens after the screen is gone.
 */
package com.lanlerel.wn_snore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends AppCompatActivity {
    SharedPreferences mSharedPreferences;
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences=getSharedPreferences("wn_snore",
                Context.MODE_PRIVATE);
        // With no stored "DarkModel" value the app follows the system's night setting.
        int mode=preferences.getInt("DarkModel",AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(mode);
        setContentView(R.layout.activity_launcher);
        mSharedPreferences=getSharedPreferences("wn_snore",
                Context.MODE_PRIVATE);
        timer=new Timer();
        // The Timer runs on its own thread and only sends a message, because starting activities
        // belongs on the main thread where the handler lives.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message=new Message();
                message.what=1;
                taskhandler.sendMessage(message);
            }
        },3000);


    }
    @Override
    protected void onDestroy() {
        // A screen left or recreated within the 3 s opens nothing more.
        timer.cancel();
        taskhandler.removeMessages(1);
        super.onDestroy();
    }
    @SuppressLint("HandlerLeak")
    Handler taskhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("beanbean","token stored: "+!mSharedPreferences.getString("token","").equals(""));
            // An empty string counts as no token, which also covers a token never saved. finish()
            // in both branches keeps the back button from returning here.
            if(mSharedPreferences.getString("token","").equals("")) {
                startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
                finish();
            }else {
                startActivity(new Intent(LauncherActivity.this, SnoreMainActivity.class));
                finish();
            }

        }

    };
}
