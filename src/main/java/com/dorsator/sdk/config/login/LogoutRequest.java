/*
 * Sends a signed logout request on a new background thread, logs the reply, and then reports
 * logout(true) to the listener on the UI thread. The server's code is only logged and never
 * changes what the listener receives. Even a failed request or unparsable reply leads to
 * logout(true). The context must be an Activity, because it is cast to one to reach runOnUiThread.
 */
package com.dorsator.sdk.config.login;

import android.app.Activity;
import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class LogoutRequest {
	
	/**
	 * Returns at once. If context is not an Activity, the cast below throws on the worker thread
	 * and the listener is never called.
	 */
	public void logout(final Context context, final HashMap<String, String> params, final GBSDKListener listener) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String data = HttpClient.buildSignedQuery(params);
				
				try {
					String url = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.LOGOUT_API);
					String jsonString = HttpClient.post(url, data);
					JSONObject json = new JSONObject(jsonString);
					String code = json.optString("code");
					// A code of "1" only adds a log entry, and other codes take the same path
					// onward.
					if (code != null && code.equalsIgnoreCase("1")) {
						Logger.warn("GBHttpLogoutRequest", "Logout success");
					}
					Logger.warn("jsonString = ", jsonString);
				} catch (Exception e) {
					// A failed request or parse is only printed, and control still reaches the
					// UI-thread callback below.
					e.printStackTrace();
				}
				
				((Activity) context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(listener != null){
							// Always reports true, posted to the UI thread, regardless of the
							// server reply.
							listener.logout(true);
						}
					}
				});

			}
		});
		thread.start();
	}
}
