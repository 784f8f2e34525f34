/*
 * A Volley string request that sends the same token header as HeaderJSONObjectRequest, by calling
 * its static tokenHeaders with the stored context on each send.
 */
package com.lanlerel.wn_snore;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A StringRequest that sends "Authorization: Token <token>" from prefs "wn_snore".
 */
public class HeaderStringRequest extends StringRequest {
    Context mContext;

    public HeaderStringRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mContext = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Sharing the one header builder keeps both request types in agreement on the header's
        // form.
        return HeaderJSONObjectRequest.tokenHeaders(mContext);
    }
}
