/*
 * Shows a fixed web page in a WebView, applying the saved night-mode choice.
 */
package com.lanlerel.wn_snore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TeamPoolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getSharedPreferences("wn_snore", MODE_PRIVATE);
        // The preference key DarkModel in the wn_snore file defaults to following the system
        // setting.
        int dark = sharedPreferences.getInt("DarkModel", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(dark);
        setContentView(R.layout.activity_user_pool);
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("https://app-server.example/view.html");
        // Loading the URL in the same view and returning true keeps link navigation inside this
        // WebView instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * The View parameter matches the signature Android needs for a layout onClick handler.
     */
    public void on_to_finish(View view) {
        finish();
    }
}
