/*
 * Keeps at most one static progress dialog, driven through a main-looper Handler. showLoading
 * shows it at once, showLoadingDelayed schedules a show, and dismissLoading cancels any scheduled
 * show and closes the current dialog. Every request is posted to the same queue in call order, so
 * a dismiss issued after a show runs after it.
 */
package com.dorsator.sdk.util.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One loading dialog at a time. Every call is posted to the main looper, so it can be called
 * from worker threads.
 */
public class LoadingDialog {
    /**
     * The fields below are touched only on this looper's thread, so they need no locking.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static ProgressDialog dialog;
    // 延迟显示的任务，dismiss时取消
    private static Runnable pending;

    public static void showLoading(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                show(context);
            }
        });
    }

    /**
     * Shows after the delay, unless dismissLoading runs first.
     */
    public static void showLoadingDelayed(final Context context, long delayMillis) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A newer delayed request replaces an older one instead of stacking.
                cancelPending();
                pending = new Runnable() {
                    @Override
                    public void run() {
                        pending = null;
                        show(context);
                    }
                };
                // Kept in pending so that dismissLoading can remove it before it fires.
                handler.postDelayed(pending, delayMillis);
            }
        });
    }

    public static void dismissLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelPending();
                if (dialog != null) {
                    // A dialog that was closed some other way is only dropped, not dismissed
                    // again.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
            }
        });
    }

    private static void cancelPending() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    // 主线程调用
    private static void show(Context context) {
        // Also clears a scheduled show, so none is left behind once a dialog is up.
        cancelPending();
        // Repeated show requests keep the existing dialog.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Nothing is shown for an Activity that is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
