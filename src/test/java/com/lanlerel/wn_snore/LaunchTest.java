/*
 * Robolectric tests of app start. They check that the launcher picks login or home by the stored
 * token, that a stored night mode is applied before the next screen opens, and that every activity
 * in the manifest starts with each of its View fields set. The launcher is run in real time, and
 * the main looper is drained before checking that it has finished. Night mode is process-wide in
 * AppCompatDelegate, so the test that sets it resets it in a finally block.
 */
package com.lanlerel.wn_snore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final ServerStandIn server = TestSupport.server;

    /**
     * Sleeps 3.2 s of real time, then runs the main looper's pending tasks; the launcher must have
     * finished by then.
     */
    Activity launchAndWait() throws InterruptedException {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
        return launcher;
    }

    @Test
    public void launcherOpensLoginWithoutTokenAndHomeWithOne() throws Exception {
        // Without a stored token the launcher goes to login.
        TestSupport.next(launchAndWait(), LoginActivity.class);
        // With a token stored, the same launcher goes to the home screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("wn_snore", 0).edit().putString("token", "tok4711").commit();
        TestSupport.next(launchAndWait(), SnoreMainActivity.class);
        // the token stays out of the system log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("tok4711")));
    }

    @Test
    public void aStoredNightModeOpensTheNextScreenOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("wn_snore", 0).edit().putInt("DarkModel", AppCompatDelegate.MODE_NIGHT_YES).commit();
        try {
            Activity launcher = launchAndWait();
            // The stored mode is applied to the launcher's own configuration.
            assertEquals(Configuration.UI_MODE_NIGHT_YES, launcher.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
            TestSupport.next(launcher, LoginActivity.class);
            // Login was the only screen started; nothing else follows it.
            assertNull(shadowOf(launcher).getNextStartedActivity());
        } finally {
            // Resets the process-wide default so night mode does not leak into later tests.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** Views that the code declares but only sets later (a tapped row) or never looks up. */
    static final List<String> NOT_LOOKED_UP = Arrays.asList("SnoreMainActivity.tv_nickname",
            "SnoreDataActivity.iv_play", "SnoreDataActivity.iv_bg_play");

    @Test
    public void everyActivityStartsAndFindsItsViews() throws Exception {
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.lanlerel.wn_snore", PackageManager.GET_ACTIVITIES).activities;
        // A fixed count, so adding an activity to the manifest makes this fail until the number is
        // updated.
        assertEquals(17, activities.length);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type);
            Activity activity = controller.setup().get();
            // LockScreenActivity is also checked for its window flag and its feedback field.
            if (type == LockScreenActivity.class) {
                // launched as any other screen, it shows its page over the lock screen
                int flags = activity.getWindow().getAttributes().flags;
                assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                assertNotNull(activity.findViewById(R.id.et_feedback));
            }
            // Walks up through every superclass in the app's package so inherited View fields are
            // checked too, stopping at the first framework class.
            for (Class<?> c = type; c.getName().startsWith("com.lanlerel"); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Every View field must be non-null after setup, except the listed ones; the
                    // failure message names the class and field.
                    if (View.class.isAssignableFrom(field.getType()) && !NOT_LOOKED_UP.contains(c.getSimpleName() + "." + field.getName())) {
                        field.setAccessible(true);
                        assertNotNull(c.getSimpleName() + "." + field.getName(), field.get(activity));
                    }
                }
            }
            // Each screen is torn down before the next one starts.
            controller.pause().stop().destroy();
        }
    }
}
