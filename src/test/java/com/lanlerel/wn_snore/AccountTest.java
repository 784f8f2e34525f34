/*
 * Robolectric tests that drive the register, login and feedback screens by typing into fields and
 * tapping buttons by label. They then check toasts, the activities' finishing state, shared
 * preferences and what ServerStandIn recorded. Each test uses its own phone number because the
 * server object is static and keeps accounts and codes across tests. Screens answer
 * asynchronously, so every step after a tap waits on a condition instead of assuming order.
 */
package com.lanlerel.wn_snore;

import static com.lanlerel.wn_snore.TestSupport.tap;
import static com.lanlerel.wn_snore.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Register, login and feedback against the server stand-in, driven through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One instance for the whole run, shared through TestSupport with the other test classes.
     */
    static final ServerStandIn server = TestSupport.server;

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wn_snore", 0);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Registers through the screen. With wrongCode it sends a different six-digit code, so the
     * refusal comes from the server and not from the local length check.
     */
    RegisterActivity register(String phone, String password, boolean wrongCode) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.et_phone, phone);
        tap(root, "获取验证码");
        // The code button must both get a code issued on the server and start its countdown, which
        // disables it and shows seconds.
        waitFor("the SMS code and the countdown", () -> server.codeFor(phone) != null && !activity.bt_code.isEnabled());
        assertTrue(activity.bt_code.getText().toString().endsWith("秒"));
        String code = server.codeFor(phone);
        // Adds one modulo a million and pads to six digits: "123456" becomes "123457" and "999999"
        // becomes "000000", so the wrong code always differs and keeps its length.
        type(root, R.id.et_code, wrongCode ? String.format("%06d", (Integer.parseInt(code) + 1) % 1000000) : code);
        type(root, R.id.et_password, password);
        // Ticks the agreement box directly, since the screen refuses to register without it.
        activity.cb_agree.setChecked(true);
        tap(root, "注册");
        // The progress dialog closes only when an answer arrives, so this marks the end of the
        // round trip.
        waitFor("the server's answer", () -> !activity.pDialog.isShowing());
        return activity;
    }

    LoginActivity login(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.et_phone, phone);
        type(root, R.id.et_password, password);
        tap(root, "登录");
        waitFor("the server's answer", () -> !activity.pDialog.isShowing());
        return activity;
    }

    @Test
    public void registerWithTheTextedCodeThenLogIn() {
        // A successful registration finishes the screen.
        assertTrue(register("13800138001", "secret1", false).isFinishing());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        LoginActivity login = login("13800138001", "secret1");
        assertTrue(login.isFinishing());
        assertFalse(prefs().getString("token", "").isEmpty());
        // The stored nickname is the one the server returns, ending in the phone's last four
        // digits.
        assertEquals("用户8001", prefs().getString("nick_name", ""));
        // The started screen must show the nickname saved at login.
        DeviceMainActivity home = TestSupport.next(login, DeviceMainActivity.class);
        assertEquals("用户8001", home.tv_nickname.getText().toString());
    }

    @Test
    public void wrongCodeAndWrongPasswordAreRefusedAndNothingIsStored() {
        // With the wrong code the account is not created, so the later login with the right
        // password fails too.
        assertFalse(register("13800138002", "secret2", true).isFinishing());
        assertFalse(login("13800138002", "secret2").isFinishing());
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        // Registering again with the right code still works after the refusal.
        assertTrue(register("13800138002", "secret2", false).isFinishing());
        assertFalse(login("13800138002", "wrong22").isFinishing());
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        // No failed step may leave a token behind.
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void inputChecksStopBeforeAnyRequest() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.et_phone, "12800138000");
        tap(root, "获取验证码");
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_phone, "13800138003");
        type(root, R.id.et_password, "12345");
        tap(root, "注册");
        assertEquals("密码长度在6-16位之间", ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_password, "123456");
        type(root, R.id.et_code, "123");
        tap(root, "注册");
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_code, "123456");
        tap(root, "注册");
        assertEquals("请阅读并同意用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
        // No dialog and no issued code show that no request reached the server.
        assertEquals(null, activity.pDialog);
        assertEquals(null, server.codeFor("13800138003"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ten digits fail the login screen's phone check before any request is made.
        type(login.getWindow().getDecorView(), R.id.et_phone, "1380013800");
        tap(login.getWindow().getDecorView(), "登录");
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Whitespace-only feedback counts as empty.
        type(feedback.getWindow().getDecorView(), R.id.et_feedback, "   ");
        tap(feedback.getWindow().getDecorView(), "提交");
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals(null, feedback.pDialog);
    }

    @Test
    public void feedbackIsSentWithApiLevelAndBrand() {
        // The token is stored directly, skipping the login screen.
        prefs().edit().putString("token", server.tokenFor("13800138004", "secret4")).commit();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity.getWindow().getDecorView(), R.id.et_feedback, "夜里打鼾");
        tap(activity.getWindow().getDecorView(), "提交");
        waitFor("the feedback to be taken", activity::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The server receives the phone, API level, brand and text, joined with full-width commas.
        assertTrue(server.feedback.contains("13800138004:Android API=" + Build.VERSION.SDK_INT + "，" + Build.BRAND + "，夜里打鼾"));
    }
}
