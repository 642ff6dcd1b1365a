// Stand-in for the AppsFlyer Android SDK's AppsFlyerLib: only the members this SDK calls; each call logs one line.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {

    public static final String TAG = "AppsFlyerStub";

    private static AppsFlyerLib instance;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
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
