/*
 * Robolectric tests for the Bluetooth LE path. A DeviceStandIn with a fixed address and name
 * answers the app, a ServiceHost runs the app's service and waits on conditions, and the screens
 * are driven by taps. The tests cover linking and binding a device, sending the vibration level,
 * the home screen's link state, wake locks and firmware prompt, and the OTA transfer with its
 * low-battery and disconnect stops. The server object is static and shared, so any change to it is
 * undone in a finally block.
 */
package com.lanlerel.wn_snore;

import static com.lanlerel.wn_snore.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;

import com.lanlerel.wn_snore.stubs.DeviceStandIn;
import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bluetooth LE link to the device stand-in, through the screens and the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    static final ServerStandIn server = TestSupport.server;
    /**
     * A fresh host and device per test, since JUnit creates a new instance of the class for each
     * test method.
     */
    final ServiceHost host = new ServiceHost();
    final DeviceStandIn device = new DeviceStandIn("00:11:22:33:44:55", "WN-SNORE");

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wn_snore", 0);
    }

    @Test
    public void connectScreenLinksTheDeviceAndBindsItOnce() {
        prefs().edit().putString("token", server.tokenFor("13700137001", "secret1")).commit();
        ConnectActivity first = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Linked means both the state text and the battery row are shown; the device reports 80%
        // unless a test changes it.
        host.waitFor("the link", () -> first.tv_connect_state.getText().toString().equals("已连接")
                && first.ll_battery.getVisibility() == View.VISIBLE);
        assertEquals("80%", first.tv_battery.getText().toString());
        // Binding the linked device to the account finishes the screen.
        tap(first.getWindow().getDecorView(), "完成");
        host.waitFor("the bind", first::isFinishing);
        assertEquals("完成添加", ShadowToast.getTextOfLatestToast());
        assertEquals("00:11:22:33:44:55", server.devicesOf("13700137001").get(0).get("deviceid"));
        assertEquals("WN-SNORE", server.devicesOf("13700137001").get(0).get("devicename"));

        // A second link to the same device, followed by another tap on 完成, must be refused by the
        // server without adding a second row.
        ConnectActivity second = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        host.waitFor("the link", () -> second.btn_scan.isEnabled());
        tap(second.getWindow().getDecorView(), "完成");
        host.waitFor("the answer", () -> "已添加过此设备".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.devicesOf("13700137001").size());
    }

    @Test
    public void vibrationChoiceReachesTheDevice() {
        // The link comes from the connect screen, and the vibration screen then uses it.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        host.waitFor("the link", () -> connect.btn_scan.isEnabled());
        VibrationActivity activity = Robolectric.buildActivity(VibrationActivity.class).setup().get();
        // With nothing stored, the high level is shown as chosen.
        assertEquals(View.VISIBLE, activity.iv_high.getVisibility());
        tap(activity.getWindow().getDecorView(), "低");
        host.waitFor("the vibration", () -> !device.vibrations.isEmpty());
        // Tapping 低 sends vibration_level[2] to the device and stores index 2 under "Vibration";
        // the next vibration screen reads that to mark low.
        assertEquals(Integer.valueOf(AndroidSleepService.vibration_level[2]), device.vibrations.get(0));
        assertEquals(2, prefs().getInt("Vibration", 0));
        assertEquals(View.VISIBLE, Robolectric.buildActivity(VibrationActivity.class).setup().get().iv_low.getVisibility());
    }

    @Test
    public void homeShowsTheLinkBatteryAndFirmwarePrompt() {
        // With the server's app version set to 1.0 no app-update prompt appears, so the latest
        // dialog is the firmware one. The finally block restores 1.1 for the other tests.
        server.appVersion = "1.0";
        try {
            ActivityController<SnoreMainActivity> controller = Robolectric.buildActivity(SnoreMainActivity.class).setup();
            SnoreMainActivity home = controller.get();
            // Taken right after setup, so this is the wake lock the home screen acquired while
            // starting.
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            host.waitFor("the firmware prompt", () -> home.iv_update.getVisibility() == View.VISIBLE
                    && ShadowAlertDialog.getLatestAlertDialog() != null
                    && "固件更新提醒".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            // Once linked, the button offers to start monitoring and the animation is hidden.
            assertEquals("开始监测", home.btn_scan.getText().toString());
            assertTrue(home.btn_scan.isEnabled());
            assertEquals("80%", home.tv_battery.getText().toString());
            assertEquals(View.GONE, home.iv_gif.getVisibility());
            // The service must run in the foreground with a notification.
            assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
            // returning to the screen takes no new wake lock; the screen's one goes with it
            ShadowPowerManager.clearWakeLocks();
            controller.pause().resume();
            assertNull(ShadowPowerManager.getLatestWakeLock());
            controller.pause().stop().destroy();
            // Destroying the screen releases both its own wake lock and the one held by
            // wifiLocKManager.
            assertFalse(wakeLock.isHeld());
            assertFalse(home.wifiLocKManager.mWakeLock.isHeld());
        } finally {
            server.appVersion = "1.1";
        }
    }

    /**
     * Links the device, opens the OTA screen and waits until it has compared the device's firmware
     * with the server's and enabled the update button.
     */
    OTAActivity otaScreen() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        host.waitFor("the link", () -> connect.btn_scan.isEnabled());
        OTAActivity ota = Robolectric.buildActivity(OTAActivity.class).setup().get();
        host.waitFor("the firmware check", () -> ota.bt_ota_update.getVisibility() == View.VISIBLE && ota.bt_ota_update.isEnabled());
        assertEquals("Ver2.1.2", ota.tv_version.getText().toString());
        assertEquals("检测到新版本固件，请更新", ota.tv_ota_notify.getText().toString());
        return ota;
    }

    @Test
    public void otaUpdatesTheDeviceToTheServersFirmware() {
        OTAActivity ota = otaScreen();
        tap(ota.getWindow().getDecorView(), "立即更新");
        // Back is ignored while the transfer runs, so the screen stays open.
        ota.onBackPressed();
        assertTrue(!ota.isFinishing());
        host.waitFor("the update", () -> ota.tv_ota_notify.getText().toString().equals("已完成更新，请重新开启设备"));
        // After the transfer the device reports the server's firmware version, and the progress
        // bar is hidden.
        assertEquals("Ver2.1.6", device.version);
        assertEquals(View.GONE, ota.pb_progress.getVisibility());
    }

    @Test
    public void otaRefusesLowBatteryAndStopsOnDisconnect() {
        device.battery = 20;
        OTAActivity low = otaScreen();
        tap(low.getWindow().getDecorView(), "立即更新");
        // 20% is below the 30% limit, so the update never starts.
        assertEquals("电量低于30%，请充电后再更新", ShadowToast.getTextOfLatestToast());
        assertEquals(false, low.isUpdating);

        device.battery = 80;
        // The device drops the link after the third chunk of the transfer.
        device.dropAfterChunks = 3;
        // The service's level is set as well as the device's, so the second screen gets past the
        // battery check and the transfer actually starts.
        host.service().battery = 80;
        OTAActivity ota = otaScreen();
        tap(ota.getWindow().getDecorView(), "立即更新");
        host.waitFor("the disconnect dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "蓝牙连接断开，已停止更新".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // After the drop the screen reports no device, and the firmware is unchanged.
        assertEquals("设备未连接", ota.tv_ota_notify.getText().toString());
        assertEquals("Ver2.1.2", device.version);
    }
}
