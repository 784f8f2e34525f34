/*
 * A Volley JSON request whose only change is its headers. getHeaders rebuilds an Authorization
 * header from the token stored in shared preferences on every send, and HeaderStringRequest reuses
 * the same static builder.
 */
package com.lanlerel.wn_snore;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JsonObjectRequest that sends "Authorization: Token <token>" from prefs "wn_snore".
 */
public class HeaderJSONObjectRequest extends JsonObjectRequest {
    Context mContext;

    public HeaderJSONObjectRequest(Context context, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mContext = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces Volley's header map, so Authorization is the only custom header sent.
        return tokenHeaders(mContext);
    }

    static Map<String, String> tokenHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        // The token is read at send time, not at construction, so a token saved after the request
        // was built is still used.
        headers.put("Authorization", "Token " + context.getSharedPreferences("wn_snore", Context.MODE_PRIVATE).getString("token", ""));
        return headers;
    }
}
