package com.dorsator.sdk.ui.webview.jsjava;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, e.g. a JsCallback answer from a worker thread.
 */
public class MainThreadPoster {

    public static void post(long delayMs, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
