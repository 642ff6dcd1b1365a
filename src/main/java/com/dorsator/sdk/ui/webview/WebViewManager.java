/*
 * Hosts the SDK's main in-app browser as one shared instance and relays image uploads started from
 * its pages. show attaches a full-screen layout with back, forward, refresh and close buttons and
 * loads the URL with cookies synced; showWithListener also registers a JavaScript interface and
 * may hide the view at once. The host activity forwards onActivityResult here: a matching result
 * resolves the chosen file, uploads it with the parameters GBFloat prepared, and answers GBFloat's
 * pending page callback through MainThreadPoster. close releases the web view, detaches the layout
 * and notifies the listener.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.cookie.CookieHelper;
import com.dorsator.sdk.ui.webview.jsjava.GBFloat;
import com.dorsator.sdk.ui.webview.jsjava.JsCallback;
import com.dorsator.sdk.ui.webview.jsjava.MainThreadPoster;
import com.dorsator.sdk.ui.webview.jsjava.UploadConstants;
import com.dorsator.sdk.ui.webview.jsjava.UriResolver;
import com.dorsator.sdk.util.log.Logger;

public class WebViewManager {
    private static WebViewManager instance = null;

    /**
     * Activity from the last show call; it resolves the picked file's path and is cast to Activity
     * for the upload task, so an upload needs show to have run first.
     */
    private Context context;
    private View rootView;
    private GBProgressWebView webView;

    /**
     * Set true by show and false by close; hide leaves it true.
     */
    public boolean visible;
    private GBSDKListener listener;

    WebViewManager() {

    }

    /**
     * Lazily creates the one shared instance, checking again inside the lock so threads racing
     * here end up with the same object.
     */
    public static WebViewManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new WebViewManager();
                }
            }
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results with the request code GBFloat.localImageUpload used and RESULT_OK go on;
        // cancelled pickers and other requests return here.
        if (requestCode != UploadConstants.requestCode || resultCode != Activity.RESULT_OK) return;
        //处理上传结果
        handleFileResult(intent, 0);
    }

    private void handleFileResult(Intent intent, int requestCode) {
        // With no result intent the file URI stored in UploadConstants is used, otherwise the
        // picked content URI; a null URI ends the upload with no upload started.
        Uri uri = intent == null ? UploadConstants.uploadUri : intent.getData();
        if (uri == null) return;

        String filePath = UriResolver.resolve(context, uri);

        uploadFile(filePath);
    }

    private void uploadFile(String filePath) {
        final String serviceUrl = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin,
                ServerUrls.SERVICE_UPLOAD_API);

        // The extension is read from the path text, e.g. a path ending in IMG_1.jpg gives jpg,
        // which maps to image/jpeg.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        // A missing or unknown extension falls back to image/png.
        if (mimeType == null) {
            mimeType = "image/png";
        }

        Logger.info("mimeType ", mimeType);

        UploadTask uploadTask = new UploadTask((Activity) context, new UploadResultCallback() {
            @Override
            public String onUploadResult(String resultCode, String response) {

                // The result goes on only if a page callback is still pending; it is posted
                // through MainThreadPoster and cleared whether or not responding throws, which
                // lets GBFloat accept the next upload.
                if (GBFloat.uploadCallback != null) {
                    MainThreadPoster.post(50, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GBFloat.uploadCallback.respond(resultCode, response);
                                GBFloat.uploadCallback = null;
                            } catch (JsCallback.JsCallbackException e) {
                                GBFloat.uploadCallback = null;
                                e.printStackTrace();
                            }
                        }
                    });
                }

                return null;
            }
        }, GBFloat.uploadParamMap);

        String info = "upload";

        // Arguments in order: file path, MIME type, upload endpoint, info tag.
        uploadTask.execute(filePath, mimeType, serviceUrl, info);
    }

    public void show(Activity activity, String url) {
        // show does not check for an existing overlay; a second call replaces the references held
        // in rootView and webView.
        visible = true;
        context = activity;
        //设置布局
        LayoutInflater inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(R.layout.gb_webview, null);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, rootParams);

        webView = rootView.findViewById(R.id.gb_webview);

        //设置webview参数
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //同步cookie
        CookieHelper.getInstance().syncCookies(activity, url);
        //加载url
        webView.loadUrl(url);
        Logger.warn("WebView", "" + url);

        //设置按钮
        ImageButton backBtn = rootView.findViewById(R.id.btn_webview_back);
        backBtn.setOnClickListener(buttonClickListener);
        ImageButton forwardBtn = rootView.findViewById(R.id.btn_webview_forward);
        forwardBtn.setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn_webview_refresh).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn_webview_close).setOnClickListener(buttonClickListener);

        //设置webview toolbar
        RelativeLayout toolBar = rootView.findViewById(R.id.gb_webview_bar);
        webView.setToolbar(toolBar, backBtn, forwardBtn);
    }

    /**
     * show runs first because the JavaScript interface is attached to the web view it creates;
     * with hideWebView set, the page still loads but is not seen.
     */
    public void showWithListener(Activity activity, String url, String jsInfName, Class jsInfClazz, GBSDKListener listener) {
        this.listener = listener;
        this.show(activity, url);
        webView.setJsInterface(jsInfName, jsInfClazz);

        if (SdkConfig.getInstance().gameConfig.hideWebView) {
            hide();
        }
    }

    public void hide() {
        if (rootView == null) return;
        // INVISIBLE keeps the view attached and loaded, so visible stays true and close still
        // works later.
        rootView.setVisibility(View.INVISIBLE);
    }

    public void close() {
        // Both views from show are needed; otherwise only visible is reset. rootView is nulled so
        // a repeated close skips this block and the listener hears once.
        if (rootView != null && webView != null) {
            webView.release();
            webView.getSettings().setJavaScriptEnabled(false);
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
            rootView = null;

            if (listener != null) {
                listener.message(true);
            }
        }
        visible = false;
    }

    /**
     * Dispatches the four toolbar buttons by view id to navigation on the current webView or to
     * close.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_webview_back) {
                webView.goBack();
            } else if (id == R.id.btn_webview_forward) {
                webView.goForward();
            } else if (id == R.id.btn_webview_refresh) {
                webView.reload();
            } else if (id == R.id.btn_webview_close) {
                close();
            }
        }
    };
}
