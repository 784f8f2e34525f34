/*
 * Lets the user pick the night mode (follow the system, always dark or always light), saves the
 * choice and applies it at once. onCreate reads the saved mode from the wn_snore preferences under
 * the DarkModel key, defaulting to follow-system, and shows the matching check mark. Each of the
 * three handlers saves its mode, shows only its own mark, sets the app-wide default night mode and
 * recreates this screen and the home screen.
 */
package com.lanlerel.wn_snore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.ImageView;

public class DarkModeActivity extends AppCompatActivity {
    ImageView iv_system,iv_night,iv_light;
    SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dark_mode);
        iv_system=(ImageView)findViewById(R.id.iv_system);
        iv_night=(ImageView)findViewById(R.id.iv_night);
        iv_light=(ImageView)findViewById(R.id.iv_light);
        // The literal file and key names equal Constants.Local_SharedPreferen_name and
        // Constants.DarkModel_Name.
        sharedPreferences=getSharedPreferences("wn_snore",MODE_PRIVATE);
        int mode=sharedPreferences.getInt("DarkModel",AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Only the mark for the saved mode is turned on here; the others keep their layout
        // visibility.
        if (mode==AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM){
            iv_system.setVisibility(View.VISIBLE);
        }else if(mode==AppCompatDelegate.MODE_NIGHT_YES){
            iv_night.setVisibility(View.VISIBLE);
        }else if (mode==AppCompatDelegate.MODE_NIGHT_NO){
            iv_light.setVisibility(View.VISIBLE);
        }
    }
    public void on_to_finish(View view){
        finish();
    }

    public void on_to_system(View view) {
        // apply writes the preference in the background, so the click does not wait on disk.
        sharedPreferences.edit().putInt("DarkModel",AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM).apply();
        iv_system.setVisibility(View.VISIBLE);
        iv_night.setVisibility(View.GONE);
        iv_light.setVisibility(View.GONE);
        // The app then follows later changes of the system theme too.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // recreate applies the new mode here, and to the home screen when it has been opened.
        recreate();
        if (SnoreMainActivity.activity != null) {
            SnoreMainActivity.activity.recreate();
        }


    }
    /**
     * Same steps as on_to_system, with the always-dark mode.
     */
    public void on_to_night(View view) {
        sharedPreferences.edit().putInt("DarkModel",AppCompatDelegate.MODE_NIGHT_YES).apply();
        iv_system.setVisibility(View.GONE);
        iv_night.setVisibility(View.VISIBLE);
        iv_light.setVisibility(View.GONE);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        recreate();
        if (SnoreMainActivity.activity != null) {
            SnoreMainActivity.activity.recreate();
        }



    }
    /**
     * Same steps as on_to_system, with the always-light mode.
     */
    public void on_to_light(View view) {
        sharedPreferences.edit().putInt("DarkModel",AppCompatDelegate.MODE_NIGHT_NO).apply();
        iv_system.setVisibility(View.GONE);
        iv_night.setVisibility(View.GONE);
        iv_light.setVisibility(View.VISIBLE);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        recreate();
        if (SnoreMainActivity.activity != null) {
            SnoreMainActivity.activity.recreate();
        }



    }
}
