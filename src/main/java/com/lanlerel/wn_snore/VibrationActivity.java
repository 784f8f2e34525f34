/*
 * Lets the user pick one of three vibration strengths, stored as index 0, 1 or 2 under the
 * "Vibration" preference key. onCreate shows the marker image of the stored choice. Each on_to_*
 * handler saves its index, shows only its own marker, and sends the matching entry of
 * AndroidSleepService.vibration_level to that service with the vibration_set command. The three
 * handlers differ only in that index, so a new level needs a new image, handler and array entry
 * kept in step.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class VibrationActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and read by every handler, so the handlers rely on onCreate having run
     * first.
     */
    SharedPreferences sharedPreferences;
    ImageView iv_center;
    ImageView iv_high;
    ImageView iv_low;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibration);
        iv_high = findViewById(R.id.iv_high);
        iv_center = findViewById(R.id.iv_center);
        iv_low = findViewById(R.id.iv_low);
        sharedPreferences = getSharedPreferences("wn_snore", Context.MODE_PRIVATE);
        // A missing key reads as 0, so a first launch marks the high option. A value outside 0 to
        // 2 marks nothing. This block only makes one image visible and hides none.
        int type = sharedPreferences.getInt("Vibration", 0);
        if (type == 0) {
            iv_high.setVisibility(View.VISIBLE);
        }
        else if (type == 1) {
            iv_center.setVisibility(View.VISIBLE);
        }
        else if (type == 2) {
            iv_low.setVisibility(View.VISIBLE);
        }
    }

    public void on_to_finish(View v) {
        finish();
    }

    public void on_to_high(View v) {
        // apply writes the preference asynchronously. The service gets the level directly through
        // the intent extra, so it does not have to wait for this write.
        sharedPreferences.edit().putInt("Vibration", 0).apply();
        iv_high.setVisibility(View.VISIBLE);
        iv_center.setVisibility(View.GONE);
        iv_low.setVisibility(View.GONE);
        Intent intent = new Intent(VibrationActivity.this, AndroidSleepService.class);
        intent.putExtra(AndroidSleepService.servicetype, AndroidSleepService.vibration_set);
        intent.putExtra("Vibration", AndroidSleepService.vibration_level[0]);
        // From Android O on, an app in the background has to use startForegroundService, and the
        // started service is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Same steps as on_to_high, with index 1 for the preference and the vibration_level entry.
     */
    public void on_to_center(View v) {
        sharedPreferences.edit().putInt("Vibration", 1).apply();
        iv_high.setVisibility(View.GONE);
        iv_center.setVisibility(View.VISIBLE);
        iv_low.setVisibility(View.GONE);
        Intent intent = new Intent(VibrationActivity.this, AndroidSleepService.class);
        intent.putExtra(AndroidSleepService.servicetype, AndroidSleepService.vibration_set);
        intent.putExtra("Vibration", AndroidSleepService.vibration_level[1]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Same steps as on_to_high, with index 2 for the preference and the vibration_level entry.
     */
    public void on_to_low(View v) {
        sharedPreferences.edit().putInt("Vibration", 2).apply();
        iv_high.setVisibility(View.GONE);
        iv_center.setVisibility(View.GONE);
        iv_low.setVisibility(View.VISIBLE);
        Intent intent = new Intent(VibrationActivity.this, AndroidSleepService.class);
        intent.putExtra(AndroidSleepService.servicetype, AndroidSleepService.vibration_set);
        intent.putExtra("Vibration", AndroidSleepService.vibration_level[2]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
