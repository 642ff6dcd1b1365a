/*
 * Wraps plain URLConnection GET and POST calls that return the whole response body as a string,
 * and builds the signed query strings that the SDK's server requests carry. withCommonParams
 * merges the caller's pairs with device, game and user fields into a key-sorted TreeMap.
 * buildSignedQuery walks that map in order, URL-encoding each pair and hashing the raw values
 * joined with "#" plus the app key, then appends the hash as signature. postWithRetry runs a POST
 * off the calling thread and, after each failure, schedules another attempt with a longer delay
 * until one succeeds.
 */
package com.dorsator.sdk.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.webview.cookie.CookieHelper;
import com.dorsator.sdk.util.SignUtil;
import com.dorsator.sdk.util.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HttpClient {
    /**
     * Plain GET with no cookie saving, so no Context is needed.
     */
    public static String get(String url, String params) throws Exception
    {
        return get(url,params,false,null);
    }

    /**
     * Sends a GET to url + "?" + params, so params must already be an encoded query string; a null
     * params still adds the "?" and becomes the text "null". Exceptions from opening, connecting
     * or reading are printed and rethrown, and the reader is closed in every case.
     */
    public static String get(String url, String params, boolean keepCookie, Context context) throws Exception
    {
        String result = "";
        BufferedReader in = null;
        try
        {
            String urlName = url + "?" + params;
            Logger.warn("urlName = ", urlName);
            URL realUrl = new URL(urlName);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            // 建立实际的连接
            connection.connect();

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;

            while ((line = in.readLine()) != null)
            {
                // Each line is prefixed with a newline, so a non-empty body comes back starting
                // with "\n" and with its original line endings replaced; an empty body yields "".
                result += "\n" + line;
            }

            // The connection is handed to CookieHelper only after the whole body was read without
            // an exception.
            if(keepCookie){
                //设置CookieHelper
                CookieHelper.getInstance().saveCookies(context, connection);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Signs the map's values in the map's own iteration order, each followed by "#", then the app
     * key; keys are not part of the input. For {a=1, b=2} iterated in that order the signed text
     * is "1#2#" plus appKey, so the result depends on iteration order. A null value adds the text
     * "null".
     */
    public static String signParams(Map<String, String> params) {
        String signString = "";
        Set<String> keys = params.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = params.get(key);
            signString += value + "#";
        }
        return SignUtil.sign(signString + SdkConfig.getInstance().appKey);
    }

    /**
     * Receives the body of a successful postWithRetry on the worker thread that made the request,
     * not on the UI thread.
     */
    public static abstract class ResponseCallback {
        public abstract void onResponse(String res);
    }

    /**
     * Carries one request through repeated attempts: each attempt runs on a new RetryThread, and a
     * failed attempt posts retryTask on handler, whose message starts the next thread. The handler
     * is built when the poster is constructed, so it binds to the constructing thread's Looper,
     * and construction throws on a thread without one.
     */
    private static class RetryPoster {

        private String url;
        private String params;
        /**
         * Wait before the next retry in milliseconds; it starts at the initial delay and grows by
         * backoffStep after every failure.
         */
        private long delay = 0;
        private long backoffStep = 0;
        private ResponseCallback callback;
        private String method;
        /**
         * Set after a successful attempt so that any thread started afterwards returns at once.
         */
        private boolean finished = false;
        private Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // A new thread is needed for each attempt because a Thread object cannot be
                // started twice.
                RetryThread thread = new RetryThread();
                thread.start();
                return false;
            }
        });

        /**
         * Posted with a delay after a failure; it only sends an empty message, so the retry is
         * started from handleMessage on the handler's thread.
         */
        private Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };

        private RetryPoster(String method, String url, String params, long initialDelay, long backoffStep, ResponseCallback callback) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.callback = callback;
            this.delay = initialDelay;
            this.backoffStep = backoffStep;
        }

        /**
         * The first attempt starts immediately; initialDelay is only the base that backoffStep is
         * added to before the first retry.
         */
        private void start() {
            RetryThread thread = new RetryThread();
            thread.start();
        }


        private class RetryThread extends Thread {
            @Override
            public void run() {

                if(finished) return;
                try {

                    String ret;
                    // Any method other than "POST" is sent as a GET.
                    if (method.equals("POST")) {
                        ret = post(url, params);
                    } else {
                        ret = get(url, params);
                    }
                    if (callback != null) {
                        callback.onResponse(ret);
                    }

                    // finished is set only after the callback returns; an exception thrown by the
                    // callback reaches the catch below like a failed request, and a retry is
                    // scheduled.
                    finished = true;

                } catch (Exception e) {
                    // retry later, waiting one step longer each time
                    delay += backoffStep;
                    // With initialDelay 1000 and backoffStep 500, the first failure waits 1500 ms,
                    // the second 2000 ms, and so on, with no limit on the number of attempts.
                    handler.postDelayed(retryTask, delay);
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Must be called on a thread with a Looper, because the RetryPoster builds its Handler there.
     * It returns at once, and the result arrives only through callback.
     */
    public static void postWithRetry(String url, String params, long delay, long backoffStep, ResponseCallback callback) {

        RetryPoster poster = new RetryPoster("POST", url, params, delay, backoffStep, callback);
        poster.start();
    }

    /**
     * Plain POST with no cookie saving.
     */
    public static String post(String url, String params) throws Exception {
        return post(url, params, false, null);
    }

        /**
         * Sends params unchanged as the request body and reads the reply line by line, the same
         * way get does. Exceptions are printed and rethrown, and the writer and reader are closed
         * in finally.
         */
        public static String post(String url, String params,boolean keepCookie, Context context) throws Exception {
        String result = "";
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            Logger.warn("POST url and params","url = "+url+"params = "+params);
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            // setDoOutput(true) must come before getOutputStream, which throws otherwise; on an
            // HTTP connection, asking for the output stream also makes the request a POST.
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(params);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += "\n" + line;
            }

            if(keepCookie){
                //设置CookieHelper
                CookieHelper.getInstance().saveCookies(context, conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        //使用finally块来关闭输出流、输入流
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies the caller's pairs into a TreeMap ordered by String.compareTo, so keys come out in
     * case-sensitive order with uppercase before lowercase. The common fields are put afterwards
     * and overwrite any caller pair with the same key. A null params gives only the common fields,
     * and a null key in params throws from the TreeMap.
     */
    public static Map<String, String> withCommonParams(Map<String, String> params) {
        TreeMap<String,String> m = new TreeMap<String, String>(new Comparator<String>(){
            public int compare(String obj1, String obj2)
            {
                    return obj1.compareTo(obj2);
            }
        });

        if (params != null) {
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = params.get(key);
                m.put(key, value);
            }
        }

        // Seconds since the epoch, cast to int.
        int time = (int) (System.currentTimeMillis() / 1000);


        m.put("sdkVr", GBSDKConstant.SDKVersion);
        m.put("market", SdkConfig.getInstance().channel);
        m.put("gameId", SdkConfig.getInstance().gameId);
        m.put("lang", SdkConfig.getInstance().language);
        m.put("packageName", SdkConfig.getInstance().packageName);
        m.put("gameVr", SdkConfig.getInstance().versionName);
        m.put("deviceId", SdkConfig.getInstance().deviceId);
        m.put("advertisingId",SdkConfig.getInstance().advertisingId);
        m.put("androidId", SdkConfig.getInstance().androidId);
        m.put("time", time+"");
        m.put("model", android.os.Build.MODEL);
        m.put("osSdk", Build.VERSION.SDK_INT + "");
        m.put("os", Build.VERSION.RELEASE);

        // uid is added only for a logged-in user with a non-empty uid; otherwise any uid the
        // caller passed stays in the map.
        if(SdkConfig.getInstance().user != null) {
            String uid = SdkConfig.getInstance().user.uid;
            if(uid != null && uid.compareToIgnoreCase("") != 0) {
                m.put("uid", uid);
            }
        }

        return m;
    }


    /**
     * Returns basicUrl unchanged for a null or empty query; otherwise joins the two with "?",
     * which assumes basicUrl has no query yet.
     */
    public static String appendQuery(String basicUrl, String query) {
        if(query != null) {
            if(query.equals("") ){
                return basicUrl;
            }

            return basicUrl+"?"+query;
        }

        return basicUrl;
    }


    /**
     * Starts from withCommonParams, so pairs appear in sorted key order and the signature covers
     * the common fields too.
     */
    public static String buildSignedQuery(Map<String, String> params)
    {
        Map<String, String> publicParam = HttpClient.withCommonParams(params);

        String signString = "";
        String query = "";
        Set<String> keys = publicParam.keySet();
        Iterator<String> iter = keys.iterator();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                String value = publicParam.get(key);
                // A null value is sent and signed as an empty string, so the query and the
                // signature stay in step.
                if(value == null){
                    value = "";
                }

                // Only the value is URL-encoded; the key is used as is, and the signature uses the
                // raw value. For a="x y" and b="1" the query gains "a=x+y&b=1&" while the signed
                // text gains "x y#1#". The trailing "&" lets signature be appended directly.
                query += key+"="+ URLEncoder.encode(value, "UTF-8")+"&";
                signString += value + "#";
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encoding threw part way through, the signature is still appended to the partial query
        // and covers only the values read so far.
        query = query + "signature="+SignUtil.sign(signString+SdkConfig.getInstance().appKey);

        return query;
    }
}
