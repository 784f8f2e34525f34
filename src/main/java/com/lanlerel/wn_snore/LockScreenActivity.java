/*
 * Shows the feedback layout in a window that can appear over the lock screen and dismiss the
 * keyguard.
 */
package com.lanlerel.wn_snore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

public class LockScreenActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The flags are set before super.onCreate, so the window has them from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }
}
