/*
 * Keeps cookies from an HTTP response in memory and in storage, and copies them into the WebView
 * cookie store for a URL. saveCookies takes the set-cookie header values of a connection and
 * persists them; syncCookies reloads the stored list if memory is empty, clears every WebView
 * cookie, then sets each saved cookie for the given URL.
 */
package com.dorsator.sdk.ui.webview.cookie;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.util.UserStorage;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class CookieHelper {
    private static CookieHelper instance = null;

    /**
     * Raw set-cookie header values as received; null when the response had none.
     */
    public List<String> cookies;

    CookieHelper() {

    }

    public static CookieHelper getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new CookieHelper();
                }
            }
        }
        return instance;
    }

    public void syncCookies(Context context, String url) {
        if (url == null) {
            Log.i("GBCookieManager", "url不能为空");
            return;
        }

        if (cookies == null || cookies.size() == 0) {
            cookies = UserStorage.loadCookies(context);
        }

        CookieSyncManager.createInstance(context).sync();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Everything is cleared first, so after a sync only the saved cookies for this URL remain.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();

        if (cookies != null) {
            for (String cookie : cookies) {
                cookieManager.setCookie(url, cookie);
            }
        }

        CookieSyncManager.getInstance().sync();
    }

    public void saveCookies(Context context, URLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        cookies = headerFields.get("set-cookie");
        UserStorage.storeCookies(context, cookies);
    }
}
