// Stand-in for the AppsFlyer Android SDK's AppsFlyerLib: only the members this SDK calls; each call logs one line.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {

    public static final String TAG = "AppsFlyerStub";

    private static AppsFlyerLib instance;

    private String devKey;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /** Sets up tracking with the dev key. */
    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        Log.i(TAG, "init devKey=" + devKey + " conversionListener=" + (conversionListener != null));
        return this;
    }

    /** Starts tracking for the application. */
    public void startTracking(Application application) {
        Log.i(TAG, "start application="
                + (application == null ? null : application.getPackageName()) + " devKey=" + devKey);
    }

    /** Sends the activity's deep link data. */
    public void sendDeepLinkData(Activity activity) {
        Log.i(TAG, "sendDeepLinkData activity="
                + (activity == null ? null : activity.getClass().getName()) + " devKey=" + devKey);
    }

    /** Logs "trackEvent NAME {key=value, ...}" with the keys sorted. */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> sorted = new TreeMap<>();
        if (eventValues != null) {
            for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        Log.i(TAG, "trackEvent " + eventName + " " + sorted);
    }
}
