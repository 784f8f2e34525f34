/*
 * Keeps networking and the CPU running while the screen is off by holding a high-performance Wi-Fi
 * lock and a partial wake lock. The constructor creates both locks and acquires them at once.
 * acquireWifiLock takes whichever lock is not held, and releaseWifiLock frees whichever is held.
 * createWifiLock swaps in a new Wi-Fi lock without acquiring it, so acquireWifiLock has to follow.
 */
package com.lanlerel.wn_snore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WifiLocKManager {

    private Context context;

    private WifiManager.WifiLock mWifiLock;
    private WifiManager mWifiManager;
    PowerManager.WakeLock mWakeLock;

    @SuppressLint("InvalidWakeLockTag")
    public WifiLocKManager(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        PowerManager pwm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pwm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        acquireWifiLock();
    }

    /**
     * Replaces mWifiLock with a new lock under the given tag, releasing the old one if held; the
     * new lock is not acquired here.
     */
    public void createWifiLock(String tag) {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        // The one-argument overload creates a lock in the default full mode, not the
        // high-performance mode chosen in the constructor.
        mWifiLock = mWifiManager.createWifiLock(tag);
    }

    @SuppressLint("InvalidWakeLockTag")
    public void acquireWifiLock() {
        try {
            // The isHeld checks stop a reference-counted lock from being acquired twice. Each try
            // swallows its own exception, so a failure on the Wi-Fi lock still lets the wake lock
            // be attempted.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } catch (Exception e) {
        }
        try {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } catch (Exception e) {
        }
    }

    public void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (mWifiLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
