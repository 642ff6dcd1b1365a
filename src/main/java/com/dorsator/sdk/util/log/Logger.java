/*
 * Gates android.util.Log behind a static switch; each level method substitutes the default tag for
 * a null tag and logs a null message as the text "null" via String.valueOf.
 */
package com.dorsator.sdk.util.log;

import android.util.Log;

/**
 * Logs only after setup(true, tag). Before setup nothing is printed.
 */
public class Logger {
    private static boolean enabled;
    // 传入tag为空时使用
    private static String defaultTag = "GBSDK";

    public static void setup(boolean enable, String tag) {
        enabled = enable;
        // A null tag keeps the current default, so setup(false, null) only turns logging off.
        if (tag != null) {
            defaultTag = tag;
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tagOf(tag), String.valueOf(msg));
        }
    }

    private static String tagOf(String tag) {
        return tag == null ? defaultTag : tag;
    }
}
