/*
 * Robolectric tests of the account's device list and the app-version checks. Devices are placed in
 * ServerStandIn's list for a phone, the list screen is opened with that phone's token, and rows
 * are deleted or tapped through the screen. The version test checks the home screen's one-time
 * app-update prompt and the OTA screen's download link. Every answer arrives asynchronously, so
 * conditions are awaited.
 */
package com.lanlerel.wn_snore;

import static com.lanlerel.wn_snore.TestSupport.tap;
import static com.lanlerel.wn_snore.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account's device list and the version checks, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    static final ServerStandIn server = TestSupport.server;
    final ServiceHost host = new ServiceHost();

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wn_snore", 0);
    }

    @Test
    public void deviceListShowsTheAccountsDevicesAndDeletesOne() {
        String token = server.tokenFor("13900139001", "secret1");
        prefs().edit().putString("token", token).commit();
        // Two devices are added straight to the server's list, skipping the connect screen.
        for (String id : new String[]{"AA:00:00:00:00:01", "AA:00:00:00:00:02"}) {
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("id", 1);
            device.put("deviceid", id);
            device.put("devicename", "WN-SNORE");
            server.devicesOf("13900139001").add(device);
        }
        DeviceMainActivity activity = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        // first run: the agreement dialog; agreeing is remembered
        Dialog pool = ShadowDialog.getLatestDialog();
        // The agreement dialog appears on first run; tapping 同意 stores "showpool" as true.
        tap(pool.getWindow().getDecorView(), "同意");
        assertTrue(prefs().getBoolean("showpool", false));
        // One row per server device.
        host.waitFor("the device list", () -> activity.ll_devices.getChildCount() == 2);
        // no night is being monitored, so the list stays
        assertFalse(activity.isFinishing());

        // a delete the server refuses keeps the row and says so
        activity.token = "expired";
        activity.ll_devices.getChildAt(1).findViewById(R.id.rl_d_item).performClick();
        // Each delete is confirmed through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused delete keeps the row.
        assertEquals(2, activity.ll_devices.getChildCount());
        // Restores the valid token for the real delete.
        activity.token = token;

        activity.ll_devices.getChildAt(1).findViewById(R.id.rl_d_item).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the delete on the server", () -> server.devicesOf("13900139001").size() == 1);
        // Row 1 held the second device, so only the first remains.
        assertEquals("AA:00:00:00:00:01", server.devicesOf("13900139001").get(0).get("deviceid"));
        waitFor("the row to go", () -> activity.ll_devices.getChildCount() == 1);

        // Tapping a row, labelled by name and address, opens the monitoring screen.
        tap(activity.ll_devices.getChildAt(0), "WN-SNORE AA:00:00:00:00:01");
        assertEquals(SnoreMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeAndUpdateScreenOfferTheNewerApp() {
        prefs().edit().putString("token", server.tokenFor("13900139002", "secret2")).commit();
        SnoreMainActivity home = Robolectric.buildActivity(SnoreMainActivity.class).setup().get();
        // The server offers a newer app than the installed 1.0, so the icon and a prompt appear.
        waitFor("the update icon", () -> home.iv_update.getVisibility() == View.VISIBLE);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用更新提醒", shadowOf(prompt).getTitle().toString());
        // The neutral button dismisses the prompt.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // the prompt comes once per installed version
        home.getNetVersion();
        // isUpdateApp marks the second check as done, and the latest dialog must still be the
        // first prompt.
        waitFor("the second check", () -> home.isUpdateApp);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt);

        OTAActivity ota = Robolectric.buildActivity(OTAActivity.class).setup().get();
        waitFor("the app check", () -> ota.bt_app_update.getVisibility() == View.VISIBLE);
        assertEquals("检测到新版本应用", ota.tv_app_update.getText().toString());
        // The installed version is shown next to the offer.
        assertEquals("1.0", ota.tv_app_version.getText().toString());
        tap(ota.getWindow().getDecorView(), "下载新版本");
        Intent download = shadowOf(ota).getNextStartedActivity();
        // The download button opens the APK's URL on the server.
        assertEquals(server.baseUrl() + "/files/wn_snore_1.1.apk", download.getData().toString());
    }
}
