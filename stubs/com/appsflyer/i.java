// Stand-in for the AppsFlyer Android SDK's obfuscated class i: only the members this SDK calls; each call logs one line.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class i {

    private static i instance;

    private String devKey;

    private i() {
    }

    public static synchronized i c() {
        if (instance == null) {
            instance = new i();
        }
        return instance;
    }

    /** Sets up tracking with the dev key. */
    public void a(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        Log.i(AppsFlyerLib.TAG, "init devKey=" + devKey
                + " conversionListener=" + (conversionListener != null));
    }

    /** Starts tracking for the application. */
    public void a(Application application) {
        Log.i(AppsFlyerLib.TAG, "start application="
                + (application == null ? null : application.getPackageName()) + " devKey=" + devKey);
    }

    /** Starts tracking for the activity. */
    public void a(Activity activity) {
        Log.i(AppsFlyerLib.TAG, "start activity="
                + (activity == null ? null : activity.getClass().getName()) + " devKey=" + devKey);
    }
}
