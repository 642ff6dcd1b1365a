/*
 * Shows a full-screen web page over an activity's content with one close button, and removes it
 * again. show inflates the layout, adds it to the activity, enables JavaScript, pushes the saved
 * cookies for the URL and loads it; the close button's listener then calls close, which turns
 * JavaScript off, detaches the view and destroys the web view. The two fields carry the current
 * overlay between these calls, so close does nothing until show has run.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.dorsator.sdk.R;
import com.dorsator.sdk.ui.webview.cookie.CookieHelper;
import com.dorsator.sdk.util.log.Logger;

public class TipsWebViewManager {
    private View tipsView;
    private GBProgressWebView tipsWebView;

    public void close() {
        if (tipsView != null) {
            tipsWebView.getSettings().setJavaScriptEnabled(false);
            ViewGroup parent = (ViewGroup) tipsView.getParent();
            parent.removeView(tipsView);
            tipsWebView.destroy();
        }
    }

    public void show(Activity activity, String url) {
        //设置布局
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; addContentView then attaches it filling the window, drawn above
        // the activity's existing content.
        tipsView = inflater.inflate(R.layout.gb_webview_tips, null);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(tipsView, rootParams);

        // Looked up through the activity rather than tipsView, so it finds the first view with
        // this id anywhere in the activity's hierarchy.
        tipsWebView = activity.findViewById(R.id.gb_tips_webview);
        //设置webview参数
        WebSettings webSettings = tipsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //同步cookie
        CookieHelper.getInstance().syncCookies(activity, url);
        //加载url
        tipsWebView.loadUrl(url);
        Logger.warn("tips url", url);
        //设置按钮
        activity.findViewById(R.id.btn_tips_webview_close).setOnClickListener(closeClickListener);
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_tips_webview_close) {
                close();
            }
        }
    };
}
