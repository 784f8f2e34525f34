/*
 * Sends the text typed into the feedback box to the HttpHepler.feedback endpoint through
 * HttpHepler.POST, showing a non-cancelable progress dialog while the request runs. Success thanks
 * the user and closes the screen; failure dismisses the dialog and shows the error in a toast,
 * leaving the text in place for another try.
 */
package com.lanlerel.wn_snore;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    HttpHepler httpHepler=null;

    EditText et_feedback;

    /**
     * Created only when a send starts, and cancelled by whichever callback runs.
     */
    ProgressDialog pDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        httpHepler=new HttpHepler(this);

        et_feedback=(EditText)findViewById(R.id.et_feedback);
    }

    public void on_to_finish(View view) {
        FeedbackActivity.this.finish();
    }

    public void on_to_sendmsg(View view) {
        // Trimming makes whitespace-only input count as empty, so it is rejected before any dialog
        // or request is created.
        String msg = et_feedback.getText().toString().trim();
        if(msg.equals("")) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_LONG).show();
            return;
        }

        pDialog = ProgressDialog.show(this, "", "正在提交中", true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("contact", "");
        // Device details go in front of the text, e.g. SDK 28 gives "Android API=28，" then the
        // brand, a comma and the message.
        params.put("msg", "Android API=" + Build.VERSION.SDK_INT + "，" + Build.BRAND + "，" + msg);
        httpHepler.POST(HttpHepler.feedback, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_LONG).show();
                if(pDialog!=null)
                    pDialog.cancel();
                FeedbackActivity.this.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(pDialog!=null)
                    pDialog.cancel();
                // no response at all (e.g. no connection or timeout) leaves networkResponse null
                String text = error.networkResponse != null ? error.networkResponse.toString() : String.valueOf(error);
                Toast.makeText(FeedbackActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
