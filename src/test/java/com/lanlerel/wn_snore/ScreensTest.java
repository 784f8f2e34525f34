/*
 * Checks screens that keep state outside themselves under Robolectric. The dark-mode choice goes
 * into the wn_snore preferences and AppCompatDelegate's static night mode. Between screens the
 * test resets that static mode to AUTO, so only the stored preference can bring it back. The guide
 * screens pick an image from the brand set through ShadowBuild or from the picker dialog. The
 * remaining tests check the settings intents, the pages the WebViews load, and signing out through
 * the drawer.
 */
package com.lanlerel.wn_snore;

import static com.lanlerel.wn_snore.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlerel.wn_snore.stubs.ServerStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dark mode, the brand guides, the agreement pages and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final ServerStandIn server = TestSupport.server;

    /**
     * The same preference file the app reads its token and DarkModel from.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wn_snore", 0);
    }

    @Test
    public void darkModeChoiceIsSavedAndAppliedByTheNextScreen() {
        // opened from the device list's drawer: the home screen was never opened
        SnoreMainActivity.activity = null;
        // Each pair is the label to tap and the AppCompatDelegate mode it must store.
        String[][] choices = {{"深色模式", "" + AppCompatDelegate.MODE_NIGHT_YES}, {"浅色模式", "" + AppCompatDelegate.MODE_NIGHT_NO},
                {"跟随系统", "" + AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}};
        for (String[] choice : choices) {
            int mode = Integer.parseInt(choice[1]);
            DarkModeActivity activity = Robolectric.buildActivity(DarkModeActivity.class).setup().get();
            tap(activity.getWindow().getDecorView(), choice[0]);
            // The default 99 matches no mode, so a missing key fails the check.
            assertEquals(mode, prefs().getInt("DarkModel", 99));
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
            // After the reset to AUTO, only the saved preference can restore the mode when the
            // next screen is created; DeviceMainActivity is checked the same way.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            Robolectric.buildActivity(AddDeviceActivity.class).setup();
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            Robolectric.buildActivity(DeviceMainActivity.class).setup();
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
            DarkModeActivity again = Robolectric.buildActivity(DarkModeActivity.class).setup().get();
            // Reopening the picker marks the saved choice.
            ImageView mark = mode == AppCompatDelegate.MODE_NIGHT_YES ? again.iv_night : mode == AppCompatDelegate.MODE_NIGHT_NO ? again.iv_light : again.iv_system;
            assertEquals(View.VISIBLE, mark.getVisibility());
        }
    }

    /**
     * A guide shows the brand label, the image for that brand, and no notice.
     */
    void assertGuide(Activity activity, String brand, int image) {
        assertEquals("品牌:" + brand, ((TextView) activity.findViewById(R.id.tv_arc)).getText().toString());
        assertEquals(image, shadowOf(((ImageView) activity.findViewById(R.id.iv_bg)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_noti).getVisibility());
    }

    @Test
    public void guidesFollowTheBrandAndThePicker() {
        Class<?>[] screens = {AutoRunActivity.class, AutoUnlock.class};
        // One row per screen; the columns follow the order in which the brands are checked below.
        int[][] images = {{R.drawable.huawei, R.drawable.oppo, R.drawable.xiaomi}, {R.drawable.huaweisuoding, R.drawable.opposuoding, R.drawable.xiaomisuoding}};
        for (int s = 0; s < 2; s++) {
            ShadowBuild.setBrand("HONOR");
            Activity activity = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
            assertGuide(activity, "华为", images[s][0]);
            tap(activity.getWindow().getDecorView(), "选择品牌");
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // Picks item 5 of the picker and confirms it, which switches the open screen to the
            // second guide.
            picker.getListView().performItemClick(picker.getListView().getChildAt(5), 5, 5);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertGuide(activity, "OPPO", images[s][1]);

            ShadowBuild.setBrand("Redmi");
            assertGuide(Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get(), "小米", images[s][2]);

            ShadowBuild.setBrand("acme");
            // A brand with no guide shows the fallback label and the notice.
            Activity other = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
            assertEquals("品牌:其他", ((TextView) other.findViewById(R.id.tv_arc)).getText().toString());
            assertEquals(View.VISIBLE, other.findViewById(R.id.tv_noti).getVisibility());
        }
    }

    @Test
    public void backgroundRunSettingsButtonActsPerBrand() {
        ShadowBuild.setBrand("Nokia");
        AutoRunActivity nokia = Robolectric.buildActivity(AutoRunActivity.class).setup().get();
        tap(nokia.getWindow().getDecorView(), "去设置");
        // For this brand the button opens a maker's own power-saving screen by class name; for the
        // next it falls back to the general settings action.
        Intent powerSaver = shadowOf(nokia).getNextStartedActivity();
        assertEquals("com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity", powerSaver.getComponent().getClassName());
        ShadowBuild.setBrand("vivo");
        AutoRunActivity vivo = Robolectric.buildActivity(AutoRunActivity.class).setup().get();
        tap(vivo.getWindow().getDecorView(), "去设置");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(vivo).getNextStartedActivity().getAction());
    }

    @Test
    public void agreementPagesLoadTheirAddresses() {
        UserPoolActivity user = Robolectric.buildActivity(UserPoolActivity.class).setup().get();
        assertEquals("用户协议", user.tv_title.getText().toString());
        // Each agreement page loads its own fixed address into the WebView.
        assertEquals("http://docs.example/website/user_pool_cn.html", shadowOf((WebView) user.findViewById(R.id.webview)).getLastLoadedUrl());
        TeamPoolActivity team = Robolectric.buildActivity(TeamPoolActivity.class).setup().get();
        assertEquals("https://app-server.example/view.html", shadowOf((WebView) team.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void signOutFromEitherHomeClearsTheTokenAndOpensLogin() {
        Class<?>[] homes = {DeviceMainActivity.class, SnoreMainActivity.class};
        for (Class<?> home : homes) {
            // The token is seeded again before each home screen, since signing out on the previous
            // one cleared it.
            prefs().edit().putString("token", "abc").putBoolean("showpool", true).commit();
            Activity activity = Robolectric.buildActivity(home.asSubclass(Activity.class)).setup().get();
            tap(activity.getWindow().getDecorView(), "菜单");
            // the drawer slides in frame by frame as it is drawn
            View root = activity.getWindow().getDecorView();
            Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // 60 frames of 16 ms is about one second: each step runs the looper and draws the root
            // into a bitmap, so the drawer has finished opening before its sign-out row is tapped.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                root.draw(new Canvas(frame));
            }
            tap(activity.getWindow().getDecorView(), "退出登录");
            // The token is set to an empty string rather than removed, so the read returns an
            // empty string and not the null default.
            assertEquals("", prefs().getString("token", null));
            assertTrue(activity.isFinishing());
            // The screen finishes and the next activity started is the login screen.
            TestSupport.next(activity, LoginActivity.class);
        }
    }
}
