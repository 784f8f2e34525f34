/*
 * Login screen. on_to_login trims the phone number and password and checks them locally, stopping
 * with a toast at the first bad one; only then does it show a progress dialog and post both to the
 * server through HttpHepler. The response callback always closes the dialog first. A zero retcode
 * saves the token and nickname, opens DeviceMainActivity and finishes this screen; any other
 * answer shows the server's message.
 */
package com.lanlerel.wn_snore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: checks phone and password, posts them to HttpHepler.Login, keeps the token and the
 * nickname the server returns and opens the device list.
 */
public class LoginActivity extends AppCompatActivity {

    EditText et_phone, et_password;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
    }

    /**
     * A mainland mobile number: 1, then 3-9, then 9 digits.
     */
    public static boolean isChinaPhoneLegal(String phone) {
        // Matches the whole string as 11 digits: "13800138001" passes, "12800138000" fails on the
        // second digit and "1380013800" is one digit short. Null is refused before matching.
        return phone != null && Pattern.matches("^1[3-9]\\d{9}$", phone);
    }

    public void on_to_login(View v) {
        String phone = et_phone.getText().toString().trim();
        if (!isChinaPhoneLegal(phone)) {
            Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_LONG).show();
            return;
        }
        String password = et_password.getText().toString().trim();
        // Inclusive range after trimming: "12345" is refused, while "123456" and a 16-character
        // password pass.
        if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(this, "密码长度在6-16位之间", Toast.LENGTH_LONG).show();
            return;
        }
        // Kept in a field so both callbacks can close it; the tests wait for it to stop showing.
        pDialog = ProgressDialog.show(this, "", "正在登录", true);
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        new HttpHepler(this).POST(HttpHepler.Login, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cancelled before parsing so the dialog closes on success, on a refused login and
                // on malformed JSON alike.
                pDialog.cancel();
                try {
                    if (response.getInt("retcode") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        SharedPreferences preferences = getSharedPreferences(Constants.Local_SharedPreferen_name, Context.MODE_PRIVATE);
                        // apply updates the in-memory preferences at once, so the next screen and
                        // later token headers see these values. optString leaves the nickname
                        // empty when the field is absent.
                        preferences.edit().putString(Constants.Token_Save_name, data.getString("token"))
                                .putString(Constants.Nick_name, data.optString("nick_name")).apply();
                        startActivity(new Intent(LoginActivity.this, DeviceMainActivity.class));
                        // Finishing removes the login screen from the back stack, so Back from the
                        // device list does not return here.
                        finish();
                    } else {
                        // Falls back to a generic failure text when the answer carries no msg.
                        Toast.makeText(LoginActivity.this, response.optString("msg", "登录失败"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed success answer only logs the exception; the user stays on this
                    // screen with no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.cancel();
                // Network and HTTP errors show Volley's error text.
                Toast.makeText(LoginActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens registration without finishing, so Back returns to login.
     */
    public void on_to_register(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
