// Stand-in for the analytics SDK class com.b.a.b: only the members this SDK calls; each call logs one line.
package com.b.a;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class b {

    public static final String TAG = "AnalyticsStub";

    /** Player sex. */
    public enum a {
        TGTSexUnknown
    }

    /** Player account type. */
    public enum b_2 {
        TGTTypeRegistered
    }

    private b() {
    }

    public static void a(Activity activity, String appId, String channel, String version, boolean debug) {
        Log.i(TAG, "init appId=" + appId + " channel=" + channel + " version=" + version
                + " debug=" + debug + " activity=" + name(activity));
    }

    public static void a(String serverId) {
        Log.i(TAG, "setServer serverId=" + serverId);
    }

    public static void a(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode
                + " permissions=" + Arrays.toString(permissions)
                + " grantResults=" + Arrays.toString(grantResults));
    }

    public static void a(int level) {
        Log.i(TAG, "setLevel level=" + level);
    }

    public static void a(String userId, b_2 type, a sex, int age, String name) {
        Log.i(TAG, "setUser userId=" + userId + " type=" + type + " sex=" + sex + " age=" + age
                + " name=" + name);
    }

    /** Called when the game is ready. */
    public static void a(Activity activity) {
        Log.i(TAG, "ready activity=" + name(activity));
    }

    /** Called when the game stops. */
    public static void b(Activity activity) {
        Log.i(TAG, "stop activity=" + name(activity));
    }

    private static String name(Activity activity) {
        return activity == null ? null : activity.getClass().getName();
    }
}
