/*
 * Screen that applies the saved night mode in onCreate and routes button taps: one opens
 * ConnectActivity, one closes the screen, and one only shows a long toast saying the feature is
 * not developed yet.
 */
package com.lanlerel.wn_snore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class AddDeviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // Reads the stored night-mode choice; follow-system applies when none was saved.
        SharedPreferences set = getSharedPreferences("wn_snore", MODE_PRIVATE);
        int mode = set.getInt("DarkModel",AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Log.e("beanbean",mode+"mode");
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public void on_to_finish(View view) {
        finish();
    }

    public void on_to_connect(View view) {
        startActivity(new Intent(this, ConnectActivity.class));
        // Finishing after the launch removes this screen from the back stack, so backing out of
        // ConnectActivity does not return here.
        finish();
    }

    public void on_to_anmo(View view) {
        Toast.makeText(this, "功能尚未开发", Toast.LENGTH_LONG).show();
    }
}
