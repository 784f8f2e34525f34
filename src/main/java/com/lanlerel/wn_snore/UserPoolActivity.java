/*
 * Shows a page in a WebView under a fixed title, applying the night mode saved in the "wn_snore"
 * preferences before the layout is inflated.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class UserPoolActivity extends AppCompatActivity {
    TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getSharedPreferences("wn_snore", Context.MODE_PRIVATE);
        // A missing "DarkModel" value falls back to following the system. The mode is set before
        // setContentView so the layout inflates with the chosen theme.
        int dark = sharedPreferences.getInt("DarkModel", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(dark);
        setContentView(R.layout.activity_user_pool);
        
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText("用户协议");
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("http://docs.example/website/user_pool_cn.html");
        // Overriding URL loading keeps followed links inside this WebView rather than handing them
        // to another app. Returning true tells the WebView the load was handled here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }


    /**
     * The View parameter gives this method the signature Android requires for a layout onClick
     * handler.
     */
    public void on_to_finish(View v) {
        finish();
    }
}
