/*
 * Fetches the game's configuration from the server on a background thread and copies the fields it
 * finds into SdkConfig's shared ConfigModel. When the matching keys are present, it starts
 * AppsFlyer, GoogleIapManager and other setups on the UI thread. start must be called first,
 * because it stores the Activity that load, scheduleRetry and every UI-thread post use. A network
 * or parsing exception shows a toast and calls load again five seconds later, so attempts repeat
 * until one succeeds; a reply whose code is not "1" is only logged and is not retried. After a
 * full parse it marks the config loaded, resumes a pending login and decides whether debug logging
 * is turned on.
 */
package com.dorsator.sdk.api.task;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.iap.GoogleIapManager;
import com.dorsator.sdk.model.ConfigModel;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.util.NumberUtil;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigLoader {
    private Activity activity;

    /**
     * The Handler is created inside runOnUiThread so that it binds to the main Looper, because the
     * worker thread that calls this has none. The 5000 ms delay is fixed, and each retry runs a
     * complete new load.
     */
    private void scheduleRetry() {
       activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               Handler handler= new Handler();
               Runnable retryRunnable= new Runnable() {
                   @Override

                   public void run() {
                       load();
                   }
               };
               handler.postDelayed(retryRunnable, 5000);
           }
       });

    }

    public void load() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // There are no request-specific parameters: the query carries only the common
                // fields and their signature.
                Map<String, String> params = new HashMap();

                String query = HttpClient.buildSignedQuery(params);
                try {
                    // The body comes back from HttpClient.get with a leading newline; JSONObject
                    // skips leading whitespace, so parsing is unaffected.
                    String jsonString = HttpClient.get(ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.SERVICE_CONFIG_API), query);
                    JSONObject json = new JSONObject(jsonString);
                    String code = json.optString("code");
                    // A missing code gives "" from optString and is treated as an error reply.
                    if (code != null && code.equalsIgnoreCase("1")) {
                        ConfigModel gameConfig = SdkConfig.getInstance().gameConfig;
                        JSONObject data = json.optJSONObject("data");
                        // Without a data object the method returns without setting loaded or
                        // resuming a pending login, and no retry is scheduled.
                        if (data == null) {
                            return;
                        }

                        // optString, optBoolean and optInt fall back to "", false and 0, so a
                        // plain key missing from data overwrites the earlier value with that
                        // default; only absent nested objects and arrays leave earlier values
                        // alone.
                        gameConfig.facebookId = data.optString("facebookId");

                        JSONObject facebook = data.optJSONObject("facebook");
                        if (facebook != null) {
                            gameConfig.fansPage = facebook.optString("fansPage");
                            gameConfig.inviteButtonUrl = facebook.optString("inviteButtonUrl");
                            gameConfig.appLinkUrl = facebook.optString("appLinkUrl");
                            gameConfig.previewImageUrl = facebook.optString("previewImageUrl");
                        }

                        JSONObject view = data.optJSONObject("view");
                        if (view != null && view.optJSONArray("margin") != null) {
                            // margin lists left, top, right, bottom. An entry that cannot be
                            // parsed becomes 0; without a margin array the earlier margin stays.
                            JSONArray margin = view.optJSONArray("margin");
                            int left = NumberUtil.parseInt(margin.optString(0), 0);
                            int top = NumberUtil.parseInt(margin.optString(1), 0);
                            int right = NumberUtil.parseInt(margin.optString(2), 0);
                            int bottom = NumberUtil.parseInt(margin.optString(3), 0);
                            gameConfig.margin = new Rect(left, top, right, bottom);
                        }

                        gameConfig.hidePayPage = data.optBoolean("hidePayPage");
                        gameConfig.language = data.optString("language");
                        gameConfig.publisher = data.optString("publisher");
                        gameConfig.copyrightIssue = data.optInt("copyrightIssue");

                        JSONArray testUsers = data.optJSONArray("testUsers");
                        if (testUsers != null) {
                            // The list is replaced only when the array is present; if the key is
                            // missing, the previous entries stay.
                            gameConfig.testUsers.clear();
                            for (int i = 0; i < testUsers.length(); i++) {
                                gameConfig.testUsers.add(testUsers.optString(i));
                            }
                        }

                        JSONArray loginList = data.optJSONArray("loginList");
                        if (loginList != null) {
                            gameConfig.loginList.clear();
                            for (int i = 0; i < loginList.length(); i++) {
                                gameConfig.loginList.add(loginList.getString(i));
                            }
                        }

                        JSONArray productIds = data.optJSONArray("productIdSet");
                        if (productIds != null) {
                            gameConfig.productIdSet.clear();
                            for (int i = 0; i < productIds.length(); i++) {
                                gameConfig.productIdSet.add(productIds.optString(i));
                            }
                        }

                        JSONObject appsFlyer = data.optJSONObject("AppsFlyer");
                        if (appsFlyer != null) {
                            gameConfig.appsFlyerDevKey = appsFlyer.optString("devKey");
                            // appsFlyerDevKey comes from optString, so it is never null here, and
                            // an absent devKey is an empty string.
                            if(gameConfig.appsFlyerDevKey.length() > 0)
                            {
                                //Todo:这段代码需要放在这里吗
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Runs on the UI thread and reads
                                        // gameConfig.appsFlyerDevKey when it runs, not when it is
                                        // posted.
                                        AppsFlyerLib.getInstance().init(gameConfig.appsFlyerDevKey, null, activity.getApplicationContext());
                                        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
                                        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
                                    }

                                });
                            }
                            else {
                                Logger.warn("Platform = ", "appsFlyerDevKey为空，没有传，找平台看下");
                            }

                        }

                        JSONObject tyrantDb = data.optJSONObject("tyrantdb");
                        if (tyrantDb != null) {
                            gameConfig.tapDbAppId = tyrantDb.optString("appId");
                            gameConfig.tapDbChannel = tyrantDb.optString("channel");
                            gameConfig.tapDbDebug = tyrantDb.optBoolean("tapdbDebug");
                            // Nothing is started unless both appId and channel are non-empty.
                            if(gameConfig.tapDbAppId.length() > 0 && gameConfig.tapDbChannel.length() > 0)
                            {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // start the analytics SDK with the configured app id and channel
                                        com.b.a.b.a(activity, gameConfig.tapDbAppId, gameConfig.tapDbChannel, null, false);
                                    }

                                });
                            }
                            else {
                                Logger.warn("Platform = ", "tapDBAppId为空，没有传，找平台看下");
                            }
                        }

                        JSONObject google = data.optJSONObject("google");
                        if (google != null) {
                            gameConfig.googleBase64 = google.optString("base64");
                            if(gameConfig.googleBase64.length() > 0) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // setup receives only the activity; the base64 key itself
                                        // stays in gameConfig.
                                        GoogleIapManager.getInstance().setup(activity);
                                    }

                                });
                            }
                            else {
                                Logger.info("Config","平台服务端oogleBase64没有配置啊，去\u6376一下");
                            }
                        }

                        gameConfig.payCloseType = data.optInt("payCloseType");
                        JSONObject share = data.optJSONObject("share");
                        if (share != null) {
                            gameConfig.shareLink = share.optString("link");
                        }

                        JSONObject fortumo = data.optJSONObject("fortumo");
                        if (fortumo != null) {
                            gameConfig.fortumoServiceId = fortumo.optString("serviceId");
                            gameConfig.fortumoInAppSecret = fortumo.optString("inAppSecret");
                        }

                        JSONObject upay = data.optJSONObject("upay");
                        if (upay != null) {
                            gameConfig.upayAppKey = upay.optString("appKey");
                            gameConfig.upaySecret = upay.optString("secret");
                            gameConfig.upayChannelKey = upay.optString("channelKey");
                            gameConfig.upayBuildDate = upay.optString("buildDate");
                        }

                        JSONObject bluepay = data.optJSONObject("bluepay");
                        if (bluepay != null) {
                            gameConfig.bluepaySecret = bluepay.optString("secret");
                            gameConfig.bluepayProductId = bluepay.optString("productId");
                        }

                        gameConfig.bulletinUrl = data.optString("bulletinUrl");
                        // loaded becomes true only after every field above has been copied.
                        gameConfig.loaded = true;


                        // A login requested before the config arrived is started now on the UI
                        // thread; the flag is cleared right after posting, before the flow
                        // actually runs.
                        if(SdkConfig.getInstance().loginPending) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginManager.getInstance().startLoginFlow();
                                }
                            });

                            SdkConfig.getInstance().loginPending = false;
                        }

                        // A debug flag that is already true locally is kept. Otherwise the server
                        // value is taken, and if that is false too, a stored user whose uid is in
                        // testUsers turns on logging and debugMode. The test-user check depends on
                        // testUsers having been filled earlier in this same pass.
                        if(!gameConfig.debug){
                            gameConfig.debug = data.optBoolean("debug");
                            if(!gameConfig.debug){
                                GBSDKUserModel userModel = UserStorage.loadUser(activity);
                                if (userModel != null && userModel.uid != null) {
                                    if(gameConfig.isTestUser(userModel.uid)){
                                        Logger.setup(true, "GBSDK");
                                        SdkConfig.getInstance().debugMode = true;
                                    }
                                }
                            }

                        }
                    }else {
                        Logger.warn("GBHttpConfigRequest","config请求到了错误信息了");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Every exception shows a toast and schedules another load, so with no
                    // connection the user sees a toast roughly every five seconds plus the time
                    // the failed request took.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(activity, "Can't to connect to the server...");
                        }
                    });
                    scheduleRetry();
                }
            }
        });

        thread.start();
    }

    /**
     * Must be called before load, because load and the retry path use activity; calling start
     * again replaces the activity for later attempts.
     */
    public void start(Activity activity) {
        this.activity = activity;
        load();
    }
}
