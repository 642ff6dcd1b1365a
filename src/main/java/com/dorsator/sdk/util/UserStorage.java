/*
 * Persists the logged-in user, saved credentials, cookies and per-URL shown flags in one private
 * SharedPreferences file. The user is stored as a JSON string under one key and rebuilt field by
 * field on load, and cookies are stored as a JSON array string. Credentials use keys chosen by the
 * caller and page flags use a prefixed key, all in the same file, so credential keys must differ
 * from "user" and "cookies". Every write uses apply(), so it shows in memory at once and reaches
 * disk later.
 */
package com.dorsator.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsator.sdk.model.GBSDKUserModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Everything the SDK keeps between runs, in one SharedPreferences file.
 */
public class UserStorage {
    private static final String PREFS_NAME = "gb_sdk_storage";
    private static final String KEY_USER = "user";
    private static final String KEY_COOKIES = "cookies";
    private static final String PAGE_PREFIX = "page_shown_";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 用户信息，以JSON保存
    public static void saveUser(Context context, GBSDKUserModel user) throws Exception {
        JSONObject json = new JSONObject();
        json.put("uid", user.uid);
        json.put("userName", user.userName);
        json.put("token", user.token);
        json.put("cookie", user.cookie);
        json.put("logintype", user.logintype);
        json.put("psd", user.psd);
        json.put("isBindEmail", user.isBindEmail);
        // Replaces any earlier user as a whole.
        getPrefs(context).edit().putString(KEY_USER, json.toString()).apply();
    }

    /**
     * Returns null when no user is stored.
     */
    public static GBSDKUserModel loadUser(Context context) {
        String str = getPrefs(context).getString(KEY_USER, null);
        // A missing key gives null, and a stored string that fails to parse also gives null
        // through the catch below.
        if (str == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(str);
            GBSDKUserModel user = new GBSDKUserModel();
            user.uid = optString(json, "uid");
            user.userName = optString(json, "userName");
            user.token = optString(json, "token");
            user.cookie = optString(json, "cookie");
            user.logintype = optString(json, "logintype");
            user.psd = optString(json, "psd");
            // A missing key gives false.
            user.isBindEmail = json.optBoolean("isBindEmail");
            return user;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // null fields are left out of the JSON, so they come back as null
    private static String optString(JSONObject json, String key) {
        // Without the isNull check, optString would return "" for a missing key and the text
        // "null" for JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    public static void clearUser(Context context) {
        getPrefs(context).edit().remove(KEY_USER).apply();
    }

    // 账号密码
    public static void saveCredentials(Context context, HashMap<String, String> params,
                                       String nameKey, String psdKey) {
        // Copies only the two named entries; an absent entry writes null, which SharedPreferences
        // treats as removing the key.
        getPrefs(context).edit()
                .putString(nameKey, params.get(nameKey))
                .putString(psdKey, params.get(psdKey))
                .apply();
    }

    /**
     * Both keys are always in the map; their values are null when nothing is stored.
     */
    public static HashMap<String, String> loadCredentials(Context context, String nameKey,
                                                          String psdKey) {
        SharedPreferences prefs = getPrefs(context);
        HashMap<String, String> params = new HashMap<String, String>();
        // A key that was never stored gives null, matching what saveCredentials writes for absent
        // entries.
        params.put(nameKey, prefs.getString(nameKey, null));
        params.put(psdKey, prefs.getString(psdKey, null));
        return params;
    }

    /**
     * The Set-Cookie header values, kept in order. null clears them.
     */
    public static void storeCookies(Context context, List<String> cookies) {
        JSONArray array = new JSONArray();
        // A null list still writes "[]", so a later load returns an empty list.
        if (cookies != null) {
            for (String cookie : cookies) {
                array.put(cookie);
            }
        }
        getPrefs(context).edit().putString(KEY_COOKIES, array.toString()).apply();
    }

    /**
     * Returns an empty list when none are stored.
     */
    public static List<String> loadCookies(Context context) {
        List<String> cookies = new ArrayList<String>();
        String str = getPrefs(context).getString(KEY_COOKIES, null);
        if (str == null) {
            return cookies;
        }
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                // A stored string that does not parse leaves the list empty.
                cookies.add(array.optString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cookies;
    }

    // 公告页面每个url只显示一次
    public static boolean shouldShowPage(Context context, String url) {
        // The key holds the full URL, so URLs that differ only in their query string count as
        // separate pages.
        return !getPrefs(context).getBoolean(PAGE_PREFIX + url, false);
    }

    public static void markPageShown(Context context, String url) {
        getPrefs(context).edit().putBoolean(PAGE_PREFIX + url, true).apply();
    }
}
