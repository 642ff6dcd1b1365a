/*
 * Asks the server on a background thread whether a newer game version exists and, if so, shows an
 * update dialog on the UI thread. checkUpdate stores the activity and the download URL in fields,
 * and the listener reads them later: a positive button press calls openDownloadPage, which opens
 * that URL through an ACTION_VIEW intent. Errors are printed and otherwise ignored, with no retry.
 */
package com.dorsator.sdk.api.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.NumberUtil;
import com.dorsator.sdk.util.dialog.DialogHelper;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateChecker {
    private Activity activity;
    private String downloadUrl;

    /**
     * Only DialogInterface.BUTTON_POSITIVE opens the download page; other buttons are just logged.
     */
    private GBSDKListener listener = new GBSDKListener(){

        @Override
        public void message(int message){
            super.message(message);
            Logger.warn("GBHttpUpdateRequest",message+"");
            if(message == DialogInterface.BUTTON_POSITIVE)
            {
                openDownloadPage();
            }

        }
    };

    /**
     * Returns without doing anything if checkUpdate was never called, and otherwise uses the
     * downloadUrl from the latest check.
     */
    private void openDownloadPage() {
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(downloadUrl));
                activity.startActivity(i);
            }
        });
    }

    public void checkUpdate(final Activity activity) {
        this.activity = activity;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap();

                String query = HttpClient.buildSignedQuery(params);
                try {
                    String jsonString = HttpClient.get(ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.SERVICE_UPDATES_API), query);
                    JSONObject json = new JSONObject(jsonString);
                    String code = json.optString("code");
                    JSONObject data = json.optJSONObject("data");

                    // A missing code or data object means no prompt, but the reply is still logged
                    // below.
                    if (code != null && code.equalsIgnoreCase("1") && data != null) {
                        String version = data.optString("version");
                        // The prompt appears only when the server version is newer than the local
                        // versionName, comparing each dotted part as a number.
                        if (compareVersions(version, SdkConfig.getInstance().versionName) > 0) {
                            downloadUrl = data.optString("download");
                            // force "1" shows the full dialog with a later button and "2" shows
                            // the simple dialog; any other value, including an absent one, shows
                            // nothing.
                            final String force = data.optString("force");

                            // The labels come from the text object; without it, the calls on text
                            // throw, and the catch below ends the check with no dialog.
                            JSONObject text = data.optJSONObject("text");
                            final String hint = text.optString("hint");
                            final String downloadLabel = text.optString("download");
                            final String okLabel = text.optString("ok");
                            final String laterLabel = text.optString("later");

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (force != null && force.equals("1")) {
                                        DialogHelper.showDialog(activity, hint, downloadLabel, okLabel, laterLabel, listener);
                                    } else if (force != null && force.equals("2")) {
                                        DialogHelper.showSimpleDialog(activity, hint, downloadLabel, okLabel, true, listener);
                                    }

                                }

                            });
                        }
                    }
                    Logger.warn("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Compares dotted versions part by part as numbers, so "9.10" is newer than "9.9". A missing
     * or unparseable part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // The loop runs to the length of the longer list and pads the shorter one with "0", so
        // "1.2" and "1.2.0" compare equal, while "1.2.1" against "1.2" gives 1 at the third part.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(NumberUtil.parseInt(i < x.length ? x[i] : "0", 0),
                    NumberUtil.parseInt(i < y.length ? y[i] : "0", 0));
            if (diff != 0) {
                // The first differing part decides, and later parts are not looked at; callers use
                // only the sign.
                return diff;
            }
        }
        return 0;
    }
}
