// Stand-in for the Facebook Android SDK's FacebookSdk: only the members this SDK calls.
package com.facebook;

public final class FacebookSdk {

    private static volatile boolean debugEnabled;

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
