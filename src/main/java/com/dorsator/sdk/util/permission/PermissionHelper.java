/*
 * Requests Android runtime permissions and reports success through PermissionCallback with the
 * request code. Each public request method builds a permission list and hands it, with a request
 * code, to request. request calls back at once when nothing is missing and otherwise asks the
 * system only for the missing permissions. The activity must forward the system's answer to
 * onRequestPermissionsResult, which calls back only when every result is granted. A denial
 * produces no callback at all.
 */
package com.dorsator.sdk.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. The callback runs once every permission asked is granted.
 */
public class PermissionHelper {
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 2;
    public static final int CODE_SMS_PHONE_STATE = 102;
    public static final int CODE_MULTI_PERMISSION = 103;

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    /**
     * A single permission by request code. Only code 2 (WRITE_EXTERNAL_STORAGE) is known.
     */
    public static void requestPermission(Activity activity, int requestCode,
                                         PermissionCallback callback) {
        // Any other code returns silently, with no request and no callback.
        if (requestCode != CODE_WRITE_EXTERNAL_STORAGE) {
            return;
        }
        request(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode, callback);
    }

    // 游戏设置的权限列表
    public static void requestMultiPermissions(Activity activity, String[] permissions,
                                               PermissionCallback callback) {
        // A null array returns without a callback; an empty array reaches request and calls back
        // at once, since nothing can be denied.
        if (permissions == null) {
            return;
        }
        request(activity, permissions, CODE_MULTI_PERMISSION, callback);
    }

    /**
     * BluePay's SMS and phone state permissions. No rationale dialog is shown, so
     * rationaleListener is not called.
     */
    public static void requestMultiPermissions(Activity activity, PermissionCallback callback,
                                               DialogInterface.OnClickListener rationaleListener) {
        String[] permissions = new String[]{
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE
        };
        request(activity, permissions, CODE_SMS_PHONE_STATE, callback);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults,
                                                  PermissionCallback callback) {
        // An empty result array is treated like a denial: no callback.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (callback != null) {
            callback.onPermissionGranted(requestCode);
        }
    }

    // 已授权的直接回调，否则只申请未授权的
    private static void request(Activity activity, String[] permissions, int requestCode,
                                PermissionCallback callback) {
        // denied stays empty below API 23, so on those versions the callback fires straight away.
        List<String> denied = new ArrayList<String>();
        // 23以下安装时已授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        if (denied.isEmpty()) {
            if (callback != null) {
                callback.onPermissionGranted(requestCode);
            }
            return;
        }
        // Only the missing permissions are requested. For example, with SEND_SMS granted and
        // READ_PHONE_STATE not, the SMS request asks for READ_PHONE_STATE alone under code 102,
        // and the later result array has one entry.
        activity.requestPermissions(denied.toArray(new String[denied.size()]), requestCode);
    }
}
