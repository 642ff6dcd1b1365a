// Stand-in for the BluePay SDK's Client: only the members this SDK calls.
package com.bluepay.pay;

import android.app.Activity;
import android.util.Log;

import com.bluepay.interfaceClass.BlueInitCallback;

public final class Client {

    private Client() {
    }

    /** Answers "200" for an activity and "400" without one, synchronously. */
    public static void init(Activity activity, BlueInitCallback callback) {
        String code;
        String description;
        if (activity == null) {
            code = "400";
            description = "init failed: no activity";
        } else {
            code = "200";
            description = "init success";
        }
        Log.i(BluePay.TAG, "init code=" + code + " description=" + description);
        if (callback != null) {
            callback.initComplete(code, description);
        }
    }
}
