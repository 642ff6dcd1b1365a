/*
 * Extends WebView with a thin horizontal ProgressBar at the top and a WebViewClient that keeps
 * every link inside this view. The ProgressBar is fed by whichever WebChromeClient is installed.
 * After each finished page it refreshes the optional back/forward buttons. init installs both
 * clients. setJsInterface swaps the chrome client for a bridge client that still forwards
 * progress, and release swaps in a plain client that does not. Button state is only updated once
 * setToolbar has supplied the buttons.
 */
package com.dorsator.sdk.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorsator.sdk.ui.webview.jsjava.JsWebChromeClient;

/**
 * WebView of the SDK pages: a thin progress bar along the top, links open inside the view, and
 * the toolbar's back/forward buttons follow the history.
 */
public class GBProgressWebView extends WebView {

    private ProgressBar progressBar;
    private RelativeLayout toolBar;
    private ImageButton backBtn;
    private ImageButton forwardBtn;

    public GBProgressWebView(Context context) {
        super(context);
        init(context);
    }

    public GBProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        //顶部进度条
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Converts 3dp to pixels, rounding to the nearest pixel; at density 2.75 that is 8.25 +
        // 0.5 = 8.75, truncated to 8 px.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        // WebView is an AbsoluteLayout, so these params place the bar at x=0, y=0 at full width.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
        addView(progressBar);

        setWebViewClient(new ProgressWebViewClient());
        setWebChromeClient(new ProgressChromeClient());
    }

    public void setToolbar(RelativeLayout bar, ImageButton back, ImageButton forward) {
        this.toolBar = bar;
        this.backBtn = back;
        this.forwardBtn = forward;
        // Applies the current history state at once; without this the buttons keep their default
        // enabled state until the next page finishes.
        updateToolbar();
    }

    public void setJsInterface(String name, Class clazz) {
        // The bridge client, still driving the progress bar.
        setWebChromeClient(new JsWebChromeClient(name, clazz) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                updateProgress(progress);
            }
        });
    }

    /**
     * Stops the page and drops the JS bridge. The view itself is kept: WebViewManager.close still
     * uses it (getSettings) and then removes it with its root view.
     */
    public void release() {
        stopLoading();
        // The plain WebChromeClient never calls updateProgress, so after release the progress bar
        // stops changing.
        setWebChromeClient(new WebChromeClient());
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        //加载完成后隐藏
        if (progress >= 100) {
            // Any value of 100 or more hides the bar, and a later load reporting less than 100
            // makes it visible again.
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The null checks let onPageFinished call this before setToolbar, or with only one button
     * given.
     */
    private void updateToolbar() {
        if (backBtn != null) {
            backBtn.setEnabled(canGoBack());
        }
        if (forwardBtn != null) {
            forwardBtn.setEnabled(canGoForward());
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            updateProgress(progress);
        }
    }

    private class ProgressWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //在当前WebView中打开
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Refreshing after every finished page keeps the enabled state of the buttons in step
            // with the history as the user navigates.
            updateToolbar();
        }
    }
}
