/*
 * Posts signed login parameters to the token endpoint on a new background thread, parses the JSON
 * reply into a LoginResult and passes the outcome to the listener from that same thread. The
 * request is asynchronous, so login returns before the reply arrives.
 */
package com.dorsator.sdk.config.login;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginRequest {


    public void login(final HashMap<String, String> params, final GBSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String paramStr = HttpClient.buildSignedQuery(params);
                LoginResult result = new LoginResult();
                try {
                    // The endpoint depends on the autoLogin flag in the shared SdkConfig.
                    String url =ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin , ServerUrls.TOKEN_API);
                    String jsonString = HttpClient.post(url, paramStr);
                    JSONObject json = new JSONObject(jsonString);
                    String code = json.optString("code");
                    String msg = json.optString("message");
                    if (msg != null && msg.length() > 0) {
                        result.message = msg;
                    }
                    // Success is set only when the reply's code is "1", compared
                    // case-insensitively; any other or missing code leaves success as LoginResult
                    // holds it.
                    if (code != null && code.equalsIgnoreCase("1")) {
                        result.success = true;
                    }
                    Logger.warn("jsonString = ",jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A network failure or a non-JSON reply lands here and is reported as a
                    // failure rather than thrown.
                    result.success = false;
                }
                if (listener != null) {
                    // The listener runs on the background thread, not the UI thread; this method
                    // never sets result.user, and the last argument is always true.
                    listener.login(result.success, result.message, result.user , true );
                }
            }
        });
        thread.start();
    }

}
