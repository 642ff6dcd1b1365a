/*
 * Calls a page's JS function back from Java: respond() turns its arguments into JS literals and
 * loads a javascript: URL that runs window[name].callback(index, args...) in the WebView. The
 * WebView is held weakly, so a stored callback does not keep the page alive, and respond() throws
 * JsCallbackException once the view has been collected.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * A JS function handed to Java through the bridge. respond() calls it back; it fails when the
 * page's WebView is gone.
 */
public class JsCallback {

    private WeakReference<WebView> webViewRef;
    private String injectedName;
    /**
     * Key into window[name].callbacks, taken from the injected script's callbackIndex counter.
     */
    private int index;

    public JsCallback(WebView view, String injectedName, int index) {
        this.webViewRef = new WeakReference<WebView>(view);
        this.injectedName = injectedName;
        this.index = index;
    }

    public void respond(Object... args) throws JsCallbackException {
        WebView view = webViewRef.get();
        if (view == null) {
            throw new JsCallbackException("the WebView related to the JsCallback has been recycled");
        }

        StringBuilder sb = new StringBuilder();
        // The name is quoted as a JSON string so quotes in it cannot break the script; e.g. name
        // Bridge, index 3 and args ("ok", 1) give javascript:window["Bridge"].callback(3, "ok",
        // 1).
        sb.append("javascript:window[").append(JSONObject.quote(injectedName)).append("].callback(");
        sb.append(index);
        // A null varargs array calls back with the index alone.
        if (args != null) {
            for (Object arg : args) {
                sb.append(", ").append(toJsLiteral(arg));
            }
        }
        sb.append(")");

        view.loadUrl(sb.toString());
    }

    private static String toJsLiteral(Object arg) {
        if (arg == null || arg == JSONObject.NULL) {
            return "null";
        }
        if (arg instanceof Number || arg instanceof Boolean
                || arg instanceof JSONObject || arg instanceof JSONArray) {
            // These already print as valid JS literals: numbers, true/false, and JSON object or
            // array text.
            return arg.toString();
        }
        // quoted and escaped; the two line separators are not valid inside an old JS string
        return JSONObject.quote(arg.toString())
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String msg) {
            super(msg);
        }
    }
}
