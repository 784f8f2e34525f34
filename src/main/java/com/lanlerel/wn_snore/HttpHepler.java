/*
 * Sends the app's HTTP calls to endpoints under one base address. GETM, POST and PUT each build
 * one request with a 5 s timeout and no retry and add it to a single Volley queue shared by every
 * instance, so results come back through the given Volley listeners. Device deletion and file
 * downloads use a new OkHttp client per call instead, and report through an OkHttp Callback or an
 * OnDownloadListener on OkHttp's background thread. showOutTimeErr shows a toast for two Volley
 * error types.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class HttpHepler {

    Context mContext;
    /**
     * Read once, when the class is initialised, and every URL below is joined to it at that
     * moment, so setting the system property later changes none of them.
     */
    public final static String BASEURL=System.getProperty("wn_snore.baseurl","https://service.example");
    public final static String GETSLEEPDATA=BASEURL+"/sleepmonitoring/sleeprecord/api/v1/sleepdata";
    /**
     * Same path as GETSLEEPDATA; only the HTTP method a caller uses tells the two apart.
     */
    public final static String UPLOADSNORE=BASEURL+"/sleepmonitoring/sleeprecord/api/v1/sleepdata";
    public final static String Login =BASEURL+"/sleepmonitoring/user/api/v1/login";
    public final static String registe =BASEURL+"/sleepmonitoring/user/api/v1/registe";
    public final static String getcode =BASEURL+"/sleepmonitoring/user/api/v1/getcode";
    public final static String reset =BASEURL+"/sleepmonitoring/user/api/v1/reset";
    public final static String PCAINFO_URL=BASEURL+"/sleepmonitoring/sleeprecord/api/v1/pcainfo";
    public final static String UPLOAD_SVM_URL=BASEURL+"/sleepmonitoring/sleeprecord/api/v1/svm";
    public final static String UPLOAD_URL=BASEURL+"/sleepmonitoring/sleeprecord/api/v1/rawrecord";
    public final static String feedback=BASEURL+"/sleepmonitoring/user/api/v1/feedback";
    public final static String device=BASEURL+"/sleepmonitoring/sleeprecord/api/device";
    /**
     * Already carries a query string, so anything appended to it must start with "&", not "?".
     */
    public final static String APPVERSION=BASEURL+"/sleepmonitoring/user/api/appversion?platform=A";
    public final static String FIRMWAREVERSION=BASEURL+"/sleepmonitoring/user/api/firmwareversion";

    Gson gson;
    /**
     * Built lazily by queue() and guarded by the class lock, so concurrent first calls still
     * create only one queue.
     */
    static RequestQueue sharedQueue;
    public HttpHepler(Context context){
        mContext=context;
        gson = new Gson();

    }

    /**
     * One queue for the whole app, so its dispatcher threads serve every request.
     */
    static synchronized RequestQueue queue(Context context){
        if (sharedQueue==null){
            // The application context lets the queue outlive the Activity that happened to ask for
            // it first.
            sharedQueue=Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedQueue;
    }

    /**
     * Each call goes through the app's one RequestQueue. The outcome goes to the listener or the
     * error listener.
     */
    public void GETM(String url,
                     Response.Listener<String> listener,
                     Response.ErrorListener errorListener){
        final RequestQueue mQueue = queue(mContext);
        HeaderStringRequest stringRequest = new HeaderStringRequest(mContext,com.android.volley.Request.Method.GET, url,listener , errorListener);
        // Timeout of 5000 ms with a retry count of 0, so the backoff multiplier never comes into
        // play and a slow server goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(stringRequest);

    }
    public void POST(String url,
                        Map<String, Object> map,
                        Response.Listener<JSONObject> listener,
                        Response.ErrorListener errorListener){

        RequestQueue mQueue = queue(mContext);
        // The map's entries become the JSON request body; the same retry policy as GETM follows.
        HeaderJSONObjectRequest request = new HeaderJSONObjectRequest(mContext, com.android.volley.Request.Method.POST, url, new JSONObject(map), listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * The device id travels as a multipart form field inside the DELETE body, and the token goes
     * in an "Authorization: Token <token>" header. The callback runs on an OkHttp thread, not the
     * main thread.
     */
    void DELETEDevice(String url,String token,String id,Callback callback){

        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("text/plain");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("deviceid",id)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("DELETE", body)
                .addHeader("Authorization", "Token "+token)
                .build();
        client.newCall(request).enqueue(callback);

    }

    /**
     * Streams the response body into a file named after the last URL segment inside saveDir. Every
     * listener call happens on OkHttp's background thread, so a listener that touches views must
     * post to the main thread itself.
     */
    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // The stream is taken before the status check so that the finally block still
                // closes the body when the status is an error.
                try {
                    is = response.body().byteStream();
                    // An error status is a failed download, not a file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    String savePath = isExistDir(saveDir);
                    long total = response.body().contentLength();
                    // For ".../fw/app.bin" the file is saveDir/app.bin; an existing file of that
                    // name is overwritten.
                    File file = new File(savePath, getNameFromUrl(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Float math keeps the division from truncating to zero; 1024 of 4096
                        // bytes gives 25. Without a known length (-1) there is no percentage.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        if (total > 0) {
                            listener.onDownloading(progress);
                        }
                    }
                    // Flushed before success is reported so the path handed out names a complete
                    // file.
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(file.getAbsolutePath());
                } catch (Exception e) {
                    // Any exception lands here: a failed status, a missing body, a write error, or
                    // even an exception thrown by onDownloadSuccess itself, which then also gets
                    // onDownloadFailed. Bytes already written are left on disk.
                    listener.onDownloadFailed();
                } finally {
                    // Close failures are swallowed because the outcome has already been reported
                    // to the listener.
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                }
            }
        });
    }

    /**
     * 判断下载目录是否存在
     */
    private String isExistDir(String saveDir) throws IOException {
        // mkdirs returns false both when the directory already exists and when it can't be made;
        // createNewFile then leaves an existing path alone, and the absolute path is returned
        // either way.
        File downloadFile = new File(saveDir);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        String savePath = downloadFile.getAbsolutePath();
        return savePath;
    }
    /**
     * 从下载连接中解析出文件名
     */
    public static String getNameFromUrl(String url) {
        // With no "/" in the string, lastIndexOf gives -1 and the +1 makes it 0, so "app.bin"
        // comes back whole; any query string after the last "/" stays part of the name.
        return url.substring(url.lastIndexOf("/") + 1);
    }
    /**
     *
     * 下载监听接口
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(String path);
        /**
         * 下载进度
         */
        void onDownloading(int progress);
        /**
         * 下载失败
         */
        void onDownloadFailed();
    }

    /**
     * Same as POST except for the method: a JSON body from the map, 5 s timeout, no retry.
     */
    public void PUT(String url,
                     Map<String, Object> map,
                     Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener){


        RequestQueue mQueue = queue(mContext);
        HeaderJSONObjectRequest request = new HeaderJSONObjectRequest(mContext, com.android.volley.Request.Method.PUT, url, new JSONObject(map), listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Exact class comparison means subclasses do not match their parent's branch;
     * NoConnectionError, a NetworkError subclass, hits its own empty branch and shows nothing.
     * Only NetworkError and TimeoutError produce a toast, so it must be called on a thread that
     * can show one.
     */
    public static void showOutTimeErr(Context context, VolleyError volleyError) {
        if (volleyError.getClass() == AuthFailureError.class) {
        } else if (volleyError.getClass() == NetworkError.class) {
            Toast.makeText(context, "网络连接不稳定", Toast.LENGTH_LONG).show();
        } else if (volleyError.getClass() == com.android.volley.NoConnectionError.class) {
        } else if (volleyError.getClass() == com.android.volley.ServerError.class) {
        } else if (volleyError.getClass() == com.android.volley.TimeoutError.class) {
            Toast.makeText(context, "网络连接不稳定", Toast.LENGTH_LONG).show();
        } else if (volleyError.getClass() == com.android.volley.ParseError.class) {
        }
    }
}
