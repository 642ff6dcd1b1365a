/*
 * Fetches UI settings from the init service on a new background thread and writes them into the
 * shared UiConfig held by the SdkConfig singleton. loadConfig returns at once. The caller's params
 * are signed into a query and sent with a GET, and the JSON reply is read only when its code is
 * "1". The margin becomes a Rect, the show flag sets fullScreen, and entries of the menu and tips
 * arrays become MenuItem objects appended to uiConfig.items and uiConfig.overlays. Any exception
 * ends the thread after printing its stack trace, and fields written before the failure stay
 * written.
 */
package com.dorsator.sdk.api.task;

import android.graphics.Rect;

import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.MenuItem;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.model.UiConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiConfigLoader {

	/**
	 * Starts the load and returns before any request is made. There is no callback, so readers of
	 * uiConfig see the new values only after the thread has written them.
	 */
	public void loadConfig(final HashMap<String, String> params) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String data = HttpClient.buildSignedQuery(params);

				String jsonString;
				try {
					// The URL is built from SdkConfig's autoLogin value as read when the thread
					// runs, not when loadConfig was called.
					String url = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.SERVICE_INIT_API);
					 jsonString = HttpClient.get(url, data);

					 JSONObject json = new JSONObject(jsonString);
					 String code = json.optString("code");
					 if (code != null && code.equalsIgnoreCase("1")) {

						 
							JSONObject dataJson = json.optJSONObject("data");
							// A success reply without a data object changes nothing and also skips
							// the log line below.
							if (dataJson == null) {
								return;
							}

							UiConfig uiConfig = SdkConfig.getInstance().uiConfig;

							
							//parse margin
							JSONObject viewJson = dataJson.getJSONObject("view");
							// The four entries are read as strings in left, top, right, bottom
							// order, so ["10","20","30","40"] gives Rect(10, 20, 30, 40). A
							// missing view, a short array or a non-numeric entry throws here,
							// which stops parsing before fullScreen, menu and tips are touched.
							JSONArray array = viewJson.getJSONArray("margin");
							int left = Integer.parseInt(array.getString(0));
							int top = Integer.parseInt(array.getString(1));
							int right = Integer.parseInt(array.getString(2));
							int bottom = Integer.parseInt(array.getString(3));
							// A new Rect replaces the old object, so code still holding the
							// previous bounds reference keeps the previous values.
							uiConfig.bounds = new Rect(left, top, right, bottom);

							//parse show
							uiConfig.fullScreen = dataJson.optBoolean("show");

							//parse menu
							JSONArray menuArray = dataJson.optJSONArray("menu");
							// Entries are appended, and nothing here clears items first, so each
							// successful load adds to whatever earlier loads left.
							for (int i = 0; i < menuArray.length(); i++) {
								JSONObject item = menuArray.getJSONObject(i);
								MenuItem menuItem = new MenuItem();
								menuItem.key = item.optString("key");
								menuItem.title = item.optString("title");
								menuItem.icon = item.optString("icon");
								menuItem.href = item.optString("href");
								menuItem.time = item.optString("time");
								menuItem.langs = item.optString("langs");
								menuItem.tmsEffect = item.optString("tms_effect");
								menuItem.tmsExpire = item.optString("tms_expire");
								uiConfig.items.add(menuItem);

							}
							
							// Tips reuse MenuItem but fill only key, href and time. The remaining
							// fields keep whatever MenuItem's constructor gives them.
							JSONArray tipsArray = dataJson.optJSONArray("tips");
							for (int i = 0; i < tipsArray.length(); i++) {
								JSONObject item = tipsArray.getJSONObject(i);
								MenuItem menuItem = new MenuItem();
								menuItem.key = item.optString("key");
								menuItem.href = item.optString("href");
								menuItem.time = item.optString("time");
								uiConfig.overlays.add(menuItem);

							}

					 }
					 // Reached both after a full parse and for any parsed reply whose code is not
					 // "1".
					 Logger.warn("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		thread.start();
	}
}
