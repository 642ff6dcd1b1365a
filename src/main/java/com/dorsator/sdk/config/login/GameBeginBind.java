/*
 * Sends a signed bind request on a new background thread and reports the outcome through the
 * listener's login callback, not a separate bind callback. A non-empty server message goes into a
 * LoginResult. On code "1", the user from the data object is parsed with the "GameBegin" tag and
 * success is set. The listener is called on the worker thread whether the request worked or not.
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

public class GameBeginBind {

	/**
	 * Returns before the request is sent, and the outcome arrives only through listener.login.
	 */
	public void bind(final Context context, final HashMap<String, String> params, final GBSDKListener listener) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String data = HttpClient.buildSignedQuery(params);

				LoginResult loginResult = new LoginResult();
				String jsonString;
				try {
					String url = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.BIND_API);
					 jsonString = HttpClient.post(url, data, true, context);

					 JSONObject json = new JSONObject(jsonString);
					 String code = json.optString("code");
					 String message = json.optString("message");
					 // Only a non-empty server message replaces the message LoginResult already
					 // holds.
					 if(message != null && message.length() > 0){
						 loginResult.message = message;
					 }
					 // The code check ignores case, and only "1" marks success. Other codes keep
					 // LoginResult's initial success value but still reach the listener.
					 if (code != null && code.equalsIgnoreCase("1")) {
						JSONObject userObj = json.optJSONObject("data");
						loginResult.parseUserInfo(userObj, "GameBegin");

					 	loginResult.success = true;
					}
					 Logger.warn("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					// Reached when the post, the JSON parse or parseUserInfo throws. In every such
					// case the listener is still called below.
					loginResult.success = false;
				}

				// The callback is invoked on the worker thread, not the UI thread.
				if(listener != null){
					listener.login(loginResult.success, loginResult.message, loginResult.user);
				}

			}
		});
		thread.start();
	}
}
