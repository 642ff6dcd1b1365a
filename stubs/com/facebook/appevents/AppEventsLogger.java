// Stand-in for the Facebook Android SDK's AppEventsLogger: only the members this SDK calls; each call logs one line.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Each call only writes one line to logcat under TAG; no event is queued or sent to Facebook,
 * unlike the real logger.
 */
public class AppEventsLogger {

    public static final String TAG = "FacebookStub";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + (application == null ? null : application.getPackageName()));
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.i(TAG, "newLogger " + (context == null ? null : context.getClass().getName()));
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + describe(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + purchaseAmount + " "
                + (currency == null ? null : currency.getCurrencyCode()) + " " + describe(parameters));
    }

    /** The bundle as {key=value, ...} with keys in sorted order. */
    static String describe(Bundle bundle) {
        if (bundle == null) {
            return "{}";
        }
        List<String> keys = new ArrayList<>(bundle.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys.get(i)).append('=').append(bundle.get(keys.get(i)));
        }
        return sb.append('}').toString();
    }
}
