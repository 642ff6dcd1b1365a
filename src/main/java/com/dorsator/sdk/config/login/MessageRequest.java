/*
 * Posts a signed request to the forget-send-email endpoint on a new background thread and hands
 * the reply's message to the listener's message callback. The reply's code is not checked. A
 * missing message key gives the empty string from optString, and any exception replaces the
 * message with "error". The callback runs on the worker thread.
 */
package com.dorsator.sdk.config.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class MessageRequest {
	
	/**
	 * Returns at once, and the only output is the later listener.message call.
	 */
	public void fetchMessage(final Context context, final HashMap<String, String> params, final GBSDKListener listener) {
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String data = HttpClient.buildSignedQuery(params);
				String jsonString;
				String message;
				try {
					String url = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.FORGET_SEND_EMAIL_API);
					jsonString = HttpClient.post(url, data, true, context);
					JSONObject json = new JSONObject(jsonString);
					message = json.optString("message");
					Logger.warn("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					// Every failure path, whether from the post or the JSON parse, reports the
					// fixed text "error".
					message = "error";
				}
				
				// Called on the background thread, so a listener that shows the text must post to
				// the main thread.
				if(listener != null){
					listener.message(message);
				}
			}
		});
		thread.start();
	}

}
