/*
 * Sends one file plus text fields as a multipart/form-data POST to HttpHepler.UPLOAD_SVM_URL on a
 * new background thread, and reports through onHttpback. execute stores the SharedPreferences and
 * starts UploadTask. UploadTask calls httpFileUpload, which writes each field part, then the file
 * part and the closing delimiter, and reads the reply. On any exception, onFail runs and an error
 * line is appended to a JSON list kept under the testerr key in those preferences.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadFile {
    File file = null;
    Map<String, Object> params = null;
    /**
     * Null until execute runs. The failure path in httpFileUpload reads it.
     */
    SharedPreferences mSharedPreferences = null;

    public UploadFile(File file, Map<String, Object> params) {
        this.file = file;
        this.params = params;
    }

    /**
     * Each call starts its own plain Thread; nothing queues or limits concurrent uploads.
     */
    public void execute(Context context, String token, onHttpback onHttpback) {
        mSharedPreferences = context.getSharedPreferences("wn_snore", Context.MODE_PRIVATE);
        UploadTask uploadTask = new UploadTask(file, params, token, onHttpback);
        new Thread(uploadTask).start();
    }

    /**
     * Reads the whole file into memory. Returns null on IOException, which makes the later write
     * throw and end in onFail.
     */
    public byte[] File2Bytes(File file) {
        // The file is copied in 1024-byte reads into a growing in-memory buffer, so the whole file
        // must fit in the heap.
        int byte_size = 1024;
        byte[] b = new byte[byte_size];
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(byte_size);
            int length;
            while ((length = fis.read(b)) != -1) {
                bos.write(b, 0, length);
            }
            fis.close();
            bos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void httpFileUpload(String requestUrl, Map<String, Object> param, File file, String token, onHttpback onHttpback) throws IOException {
        HttpURLConnection conn = null;
        try {
            Log.e("upload_log", "upload");
            String end = "\r\n";
            String prefix = "--";
            // The boundary is nine '=' characters followed by the current millisecond count. It is
            // not checked against the body content.
            String boundarystring = String.format("=========%s", System.currentTimeMillis());
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            // The server receives the token in the form "Token <token>".
            conn.setRequestProperty("Authorization", "Token " + token);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundarystring);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            //发送参数数据
            String param_prefix = prefix + boundarystring + end;
            // getBytes with no argument uses the platform default charset.
            byte[] param_prefix_bytes = param_prefix.getBytes();
            if (param != null && param.size() > 0) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    // Each value is written with %s, so its toString is sent; for example the
                    // rawtype value 1 becomes the text 1.
                    String content = String.format("Content-Disposition: form-data; name=\"%s\"" + end + end + "%s" + end, entry.getKey(), entry.getValue());
                    byte[] param_data = content.getBytes();
                    dos.write(param_prefix_bytes);
                    dos.write(param_data);
                }
            }

            StringBuilder fileR = new StringBuilder();
            fileR.append(prefix).append(boundarystring).append(end);
            // The file part always uses the field name file, with the local file name as filename.
            fileR.append("Content-Disposition: form-data;")
                    .append("name=\"" + "file" + "\";")
                    .append(("filename=\"" + file.getName()) + "\"")
                    .append(end);
            fileR.append("Content-Type:application/octet-stream").append(end);
            fileR.append(end);
            byte[] file_prefix = fileR.toString().getBytes();
            dos.write(file_prefix);
            dos.write(File2Bytes(file));
            dos.write(end.getBytes());
            // The closing delimiter follows that CRLF: "--", the boundary, "--", CRLF.
            String end_date = (prefix + boundarystring + prefix + end);
            dos.write(end_date.getBytes());
            dos.flush();
            dos.close();
            // readLine strips line terminators, so a multi-line reply reaches onSuccess as one
            // joined string.
            StringBuffer result = new StringBuffer();
            // For an HTTP status of 400 or above, getInputStream throws, so the failure goes
            // through onFail.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            onHttpback.onSuccess(result.toString(), file);
        } catch (Exception e) {
            onHttpback.onFail(file);
            Log.e("upload_log", e.getLocalizedMessage());
            // The stored JSON array is read, extended by one entry and written back with apply,
            // which saves asynchronously. No cap is applied, so the list grows with each failure.
            String errList = mSharedPreferences.getString("testerr", "");
            List<String> testErrs = new ArrayList<>();
            Gson gson = new Gson();
            if (!errList.equals("")) {
                testErrs = gson.fromJson(errList, new TypeToken<List<String>>() {
                }.getType());
            }
            // The entry is a fixed prefix, the exception message and the current millisecond
            // count, joined with no separator.
            testErrs.add("上传文件错误" + e.getMessage() + System.currentTimeMillis());
            mSharedPreferences.edit().putString("testerr", gson.toJson(testErrs)).apply();
            e.printStackTrace();
        } finally {
            // Ends the connection with its streams, whether the upload went through or not.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Carries the upload arguments so that httpFileUpload runs off the caller's thread.
     */
    class UploadTask implements Runnable {
        File file = null;
        Map<String, Object> params = null;
        String token = "";
        onHttpback httpback = null;

        public UploadTask(File file, Map<String, Object> params, String token, onHttpback httpback) {
            this.file = file;
            this.params = params;
            this.token = token;
            this.httpback = httpback;

        }

        @Override
        public void run() {
            try {
                // httpFileUpload catches Exception itself and reports through the callback, so
                // this catch is reached only if an IOException escapes it.
                httpFileUpload(HttpHepler.UPLOAD_SVM_URL, params, file, token,httpback);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onFail receives only the file and no reason for the failure.
     */
    public interface onHttpback {
        /**
         * result is the full reply body, delivered on the upload thread.
         */
        public void onSuccess(String result, File file);

        public void onFail(File file);

    }
}
