/*
 * Logs in as a guest on a new background thread by posting a signed query built from an empty
 * parameter map. The reply's non-empty message and, on code "1", the user parsed with the "Guest"
 * tag go into a LoginResult. The result is reported through the four-argument login callback with
 * false as its last argument. The callback runs on the worker thread.
 */
package com.dorsator.sdk.config.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class GuestLogin {

	/**
	 * Takes no parameters from the caller. Everything the request carries comes from
	 * buildSignedQuery applied to an empty map.
	 */
	public void login(final Context context, final GBSDKListener listener) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				
				String data = HttpClient.buildSignedQuery(params);

				LoginResult loginResult = new LoginResult();
				String jsonString;
				try {
					String url = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.GUEST_LOGIN_API);
					jsonString = HttpClient.post(url, data, true, context);
					JSONObject json = new JSONObject(jsonString);
					String code = json.optString("code");
					String message = json.optString("message");
					// Only a non-empty server message replaces the message LoginResult already
					// holds.
					if(message != null && message.length() > 0){
						loginResult.message = message;
					}
					// Only the code "1", compared ignoring case, counts as success.
					if (code != null && code.equalsIgnoreCase("1")) {
						JSONObject userObj = json.optJSONObject("data");
						loginResult.parseUserInfo(userObj, "Guest");

						loginResult.success = true;
					}
					Logger.warn("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed post, a JSON error or an exception in parseUserInfo all end here,
					// and the listener is still called.
					loginResult.success = false;
				}

				if(listener != null){
					// Unlike the other login classes, this uses the four-argument login callback
					// and always passes false as the last argument. It runs on the worker thread.
					listener.login(loginResult.success, loginResult.message, loginResult.user, false);
				}

			}
		});
		thread.start();
	}
}
