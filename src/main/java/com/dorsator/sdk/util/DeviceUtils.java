/*
 * Supplies device identifiers: a per-install UUID kept in its own SharedPreferences file, the
 * system ANDROID_ID copied into the SdkConfig singleton, and the value of the secure setting named
 * advertising_id. Both settings readers turn a missing value into an empty string.
 */
package com.dorsator.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorsator.sdk.model.SdkConfig;

import java.util.UUID;

public class DeviceUtils {
    private static final String PREFS_NAME = "gb_sdk_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A random UUID made on the first call and kept in SharedPreferences, so it is stable per
     * install.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        // An empty stored value is regenerated as well; apply() writes in the background while the
        // new id is returned at once.
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Stores ANDROID_ID into SdkConfig.
     */
    public static void loadAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // After this call the field is never null.
        SdkConfig.getInstance().androidId = androidId == null ? "" : androidId;
    }

    public static String getAdvertisingId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        return id == null ? "" : id;
    }
}
