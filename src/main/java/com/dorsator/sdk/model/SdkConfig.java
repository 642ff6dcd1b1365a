/*
 * Keeps process-wide SDK state in one lazily created instance: game and UI configuration, device
 * and package identifiers, the logged-in user and several login and display flags, all in public
 * fields that other classes read and write directly. init must run once with a Context before
 * isLandscape is used, because it stores that Context and fills the package, version and device
 * values. getUrl resolves menu links from uiConfig.
 */
package com.dorsator.sdk.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.util.DeviceUtils;
import com.dorsator.sdk.util.log.Logger;

import java.util.List;

public class SdkConfig {
    public boolean initialized;

    public ConfigModel gameConfig = new ConfigModel();
    public boolean debugMode;
    public UiConfig uiConfig = new UiConfig();

    public GBSDKUserModel user;

    public String language;

    public String serverId;
    public String appKey;
    public String gameId;
    public String deviceId;
    public String packageName;
    public String androidId;
    public String advertisingId;
    public String versionName;

    public boolean autoLogin;

    public String channel = GBSDKConstant.MARKET_DEFAULT;

    public boolean loginPending;
    public boolean loggedIn;
    public boolean logEnabled;
    public boolean bindMode;
    public boolean showCloseButton;//关闭按钮
    public String[] permissions;
    private Context context;

    private static SdkConfig instance;

    private SdkConfig() {
    }

    /**
     * Creates the instance on first call; the second null check inside the class lock stops a
     * thread that waited on the lock from creating another one.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            synchronized (SdkConfig.class) {
                if (instance == null) {
                    instance = new SdkConfig();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found falls back to this fixed version text.
            versionName = "0.0.1";
            e.printStackTrace();
        }
        deviceId = DeviceUtils.getDeviceId(context);
        androidId = "";
        DeviceUtils.loadAndroidId(context);
        advertisingId = DeviceUtils.getAdvertisingId(context);
        initialized = true;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Scans uiConfig.items in order and returns the href of the first item whose key matches,
     * ignoring case. With no match, including an empty list, it logs a warning and returns null.
     */
    public String getUrl(String key) {
        String url = null;
        List<MenuItem> items = SdkConfig.getInstance().uiConfig.items;
        for(int i = 0; i < items.size(); i++){
            MenuItem item = items.get(i);
            if(item.key.equalsIgnoreCase(key)){
                url = item.href;
                break;
            }
        }
        if(url == null) {
            Logger.warn("GBSDK", key + " 的url参数为空");
        }
        return url;
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }
}
