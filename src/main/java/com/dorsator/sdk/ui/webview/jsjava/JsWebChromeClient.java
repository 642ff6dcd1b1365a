/*
 * Web chrome client that bridges page JavaScript to a Java interface through prompt dialogs when
 * an interface name is given. Prompts are answered with the handler's return value, alerts are
 * confirmed without a dialog, and during each page load the handler's script URL is loaded once
 * progress passes 10.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JsWebChromeClient extends WebChromeClient {

    private JsPromptHandler jsBridge;
    /**
     * Guards one injection per load, e.g. progress 5, 30, 70, 100 injects at 30 and resets at 100;
     * any value of 10 or less also resets it.
     */
    private boolean pageLoaded = false;

    public JsWebChromeClient(String jsInfName, Class jsInfClazz) {
        if (jsInfName != null) {
            jsBridge = new JsPromptHandler(jsInfName, jsInfClazz);
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
            String defaultValue, JsPromptResult result) {
        if (jsBridge == null) {
            // Without an interface name prompts get the default handling.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        result.confirm(jsBridge.handlePrompt(view, message));
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Alerts never show a dialog.
        result.confirm();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (jsBridge != null) {
            if (progress > 10) {
                if (!pageLoaded) {
                    view.loadUrl(jsBridge.getInjectUrl());
                    pageLoaded = true;
                } else if (progress >= 100) {
                    pageLoaded = false;
                }
            } else {
                pageLoaded = false;
            }
        }

        super.onProgressChanged(view, progress);
    }

}
