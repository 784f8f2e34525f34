/*
 * Registers a user by phone number through two requests, a code request and a registration
 * request. Each request is validated locally, checked for connectivity and sent as a POST through
 * HttpHepler, and its result is shown as a toast. Both requests share the pDialog field, which is
 * shown before sending and cancelled in either callback. A successful code request starts a
 * 60-second countdown on the code button, kept in mCountDownTimerUtils so onDestroy can cancel it.
 * A successful registration closes the activity.
 */
package com.lanlerel.wn_snore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * These views are bound in onCreate and read by the click handlers, so they are null until
     * onCreate has run.
     */
    Button bt_code;
    EditText et_phone,et_code,et_password;
    CheckBox cb_agree;
    ProgressDialog pDialog;
    CountDownTimerUtils mCountDownTimerUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        bt_code=findViewById(R.id.bt_code);
        et_phone=findViewById(R.id.et_phone);
        et_code=findViewById(R.id.et_code);
        et_password=findViewById(R.id.et_password);
        cb_agree=findViewById(R.id.cb_agree);


    }

    /**
     * Closes the screen without sending anything.
     */
    public void on_to_finish(View v) {
        this.finish();
    }

    /**
     * Sends the phone number to the getcode endpoint. The number must pass
     * LoginActivity.isChinaPhoneLegal and a network must be present; otherwise a toast is shown
     * and nothing is sent.
     */
    public void on_to_getcheckcode(View v){
        String phone=et_phone.getText().toString().trim();
        if (!LoginActivity.isChinaPhoneLegal(phone))
        {
            Toast.makeText(this,"手机号码格式错误",Toast.LENGTH_LONG).show();

            return;
        }
        if (!isnetwork()){
            Toast.makeText(this,"网络未连接",Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog is indeterminate, and each callback cancels it first, so it closes whether
        // the request succeeds, fails or returns JSON without a usable retcode.
        pDialog= ProgressDialog.show(this,"","正在执行",true);
        HttpHepler httpHepler=new HttpHepler(this);
        Map<String, Object> params=new HashMap<>();
        params.put("phone",phone);
        //发起请求
        httpHepler.POST(HttpHepler.getcode,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.cancel();
                        try {
                            // getInt throws if retcode is missing or not a number; the catch only
                            // prints the stack trace, so the user sees no message.
                            int ret = response.getInt("retcode");
                            if (ret == 0) {
                                Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_LONG).show();
                                //倒计时
                                mCountDownTimerUtils = new CountDownTimerUtils(bt_code, 60000, 1000);
                                mCountDownTimerUtils.start();
                            } else {
                                // Shows the server's msg when present, or a default failure text
                                // otherwise.
                                Toast.makeText(RegisterActivity.this, response.optString("msg", "验证码发送失败"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.cancel();
                        // Volley errors are shown to the user as their toString text.
                        String message = error.toString();
                        Toast.makeText(RegisterActivity.this,message,Toast.LENGTH_LONG).show();

                    }
                }
                );

    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null, or when the network is reported unavailable.
     */
    public boolean isnetwork(){
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer touches bt_code after destruction; the timer is null
        // if no code was ever sent successfully.
        if (mCountDownTimerUtils!=null){
            mCountDownTimerUtils.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks, in this order, the phone format, a trimmed password of 6 to 16 characters, a code of
     * exactly 6 characters, the agreement box and connectivity. The first failure shows a toast
     * and returns; for example, a 5-character password stops here even if the code is also wrong.
     */
    public void on_to_register(View v){
        String phone=et_phone.getText().toString().trim();
        if (!LoginActivity.isChinaPhoneLegal(phone))
        {
            Toast.makeText(this,"手机号码格式错误",Toast.LENGTH_LONG).show();

            return;
        }
        String password=et_password.getText().toString().trim();
        if (password.length()<6||password.length()>16){
            Toast.makeText(this,"密码长度在6-16位之间",Toast.LENGTH_LONG).show();
            return;
        }
        String code=et_code.getText().toString().trim();
        if (code.length()!=6){
            Toast.makeText(this,"请输入6位验证码",Toast.LENGTH_LONG).show();
            return;
        }
        if (!cb_agree.isChecked()){
            Toast.makeText(this,"请阅读并同意用户协议与隐私政策",Toast.LENGTH_LONG).show();
            return;
        }
        if (!isnetwork()){
            Toast.makeText(this,"网络未连接",Toast.LENGTH_LONG).show();
            return;
        }
        pDialog= ProgressDialog.show(this,"","正在执行",true);
        HttpHepler httpHepler=new HttpHepler(this);
        Map<String, Object> params=new HashMap<>();
        params.put("phone",phone);
        params.put("code",code);
        params.put("password",password);
        //发起请求
        httpHepler.POST(HttpHepler.registe,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.cancel();
                        try {
                            int ret = response.getInt("retcode");
                            // Only retcode 0 is acted on, with a toast and finish; any other code
                            // just closes the dialog and shows no message.
                            if (ret == 0) {
                                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
                                RegisterActivity.this.finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.cancel();
                        String message = error.toString();
                        Toast.makeText(RegisterActivity.this,message,Toast.LENGTH_LONG).show();

                    }
                }
        );

    }

    public void on_to_privacy(View v) {
        Intent intent=new Intent(this, TeamPoolActivity.class);
        startActivity(intent);
    }

    public void on_to_userpool(View v) {
        Intent intent=new Intent(this, UserPoolActivity.class);
        startActivity(intent);
    }

}
