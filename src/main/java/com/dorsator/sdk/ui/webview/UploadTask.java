/*
 * Uploads one file by building the whole multipart body in memory and POSTing it with
 * HttpURLConnection on a new thread. The HTTP status and response body are then passed to
 * UploadResultCallback. execute starts the thread, and upload builds the body through buildBody.
 * It sends the body with a fixed length and reads the reply with readAll. Any exception becomes
 * code "-1" plus its message. The callback runs on the worker thread, not the Activity's UI
 * thread, and its return value is ignored.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;

import com.dorsator.sdk.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads one file as multipart/form-data on a worker thread: every param as a text field, then
 * the file as the part "file".
 */
public class UploadTask {
    private static final String TAG = "UploadTask";
    private static final String LINE_END = "\r\n";

    private Activity activity;
    private UploadResultCallback callback;
    private Map<String, String> params;

    public UploadTask(Activity activity, UploadResultCallback callback, Map<String, String> params) {
        this.activity = activity;
        this.callback = callback;
        this.params = params;
    }

    /**
     * Returns at once, so the callback is the only way to learn the result; info only labels the
     * log lines.
     */
    public void execute(final String filePath, final String mimeType, final String url, final String info) {
        Logger.warn(TAG, info + ": " + filePath + " -> " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultCode;
                String response;
                try {
                    String[] result = upload(filePath, mimeType, url);
                    resultCode = result[0];
                    response = result[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure, such as a missing file, a bad URL or a network error, is
                    // reported as "-1". The exception's message is used, or its toString when the
                    // message is null.
                    resultCode = "-1";
                    response = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                Logger.warn(TAG, info + " result " + resultCode + ": " + response);
                if (callback != null) {
                    callback.onUploadResult(resultCode, response);
                }
            }
        }).start();
    }

    // Returns {status code, response body}.
    private String[] upload(String filePath, String mimeType, String url) throws IOException {
        // The same boundary string goes into the Content-Type header and into every part
        // delimiter, so both must come from this one value; the time suffix makes it differ from
        // one upload to the next.
        String boundary = "----GBSDK" + System.currentTimeMillis();
        // The body is built before the connection opens so its exact byte length is known for
        // fixed-length streaming; an unreadable file therefore fails before any network work.
        byte[] body = buildBody(boundary, filePath, mimeType);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // 固定长度，会带上Content-Length
            conn.setFixedLengthStreamingMode(body.length);

            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, and getInputStream
            // would throw for them. Reading the error stream lets the server's error text reach
            // the callback together with the real code.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream returns null when there is no error body, and that case becomes an
            // empty response string.
            String response = in == null ? "" : new String(readAll(in), "UTF-8");
            return new String[]{String.valueOf(code), response};
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            conn.disconnect();
        }
    }

    private byte[] buildBody(String boundary, String filePath, String mimeType) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        //文本参数
        if (params != null) {
            // Each field becomes its own boundary-delimited part, written in the map's iteration
            // order.
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = params.get(key);
                StringBuilder sb = new StringBuilder();
                sb.append("--").append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_END);
                sb.append(LINE_END);
                // A null value is sent as the literal text "null", not as an empty field.
                sb.append(value == null ? "null" : value).append(LINE_END);
                body.write(sb.toString().getBytes("UTF-8"));
            }
        }

        //文件
        File file = new File(filePath);
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append(LINE_END);
        // Only the file's name, not its directory path, goes into filename, and the part name is
        // always "file".
        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
        sb.append("Content-Type: ").append(mimeType).append(LINE_END);
        sb.append(LINE_END);
        body.write(sb.toString().getBytes("UTF-8"));

        InputStream in = new FileInputStream(file);
        try {
            // The whole file is read into memory, so heap use grows with the file size.
            body.write(readAll(in));
        } finally {
            in.close();
        }
        body.write(LINE_END.getBytes("UTF-8"));
        // The closing delimiter is the boundary with a trailing "--", which marks the end of the
        // multipart body.
        body.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        return body.toByteArray();
    }

    /**
     * Reads to end of stream in 4096-byte chunks and closes the stream before returning the
     * collected bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
