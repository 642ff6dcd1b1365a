/*
 * Handlers called from the floating user pages for logout and image upload. uploadImage stores the
 * page's request in static fields and asks for storage permission; when the permission callback
 * fires, localImageUpload registers the page callback as the single pending upload, builds signed
 * upload parameters and opens an image picker. The picked file comes back through
 * WebViewManager.onActivityResult, which uploads it with uploadParamMap and then answers and
 * clears uploadCallback.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.permission.PermissionHelper;
import com.dorsator.sdk.util.permission.PermissionHelper.PermissionCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GBFloat {
    public static final String UPLOAD_IMAGE_INFO = "info";

    /**
     * Page callback of the pending upload; while it is set, new uploads are refused.
     */
    public static JsCallback uploadCallback;

    /**
     * Signed parameters for the pending upload, read by WebViewManager when it builds the upload
     * task.
     */
    public static Map<String, String> uploadParamMap;

    private static WebView mWebView;
    private static String mInfo;
    private static JsCallback mJSCallback;

    public static void afterLogout(WebView webView) {
        // The browser and user info view close first, even when no default listener exists to run
        // the logout.
        WebViewManager.getInstance().close();
        LoginManager.getInstance().dismissUserInfo();

        if (LoginManager.getInstance().defaultListener != null) {
            LoginManager.getInstance().logout((Activity) webView.getContext(), new GBSDKListener() {
                @Override
                public void logout(boolean result) {
                    super.logout(result);
                    LoginManager.getInstance().defaultListener.logout(true);
                    SdkConfig.getInstance().loggedIn = false;
                }
            });
        }
    }

    public static void uploadImage(WebView webView, final String info, final JsCallback jsCallback) {
        mWebView = webView;
        mInfo = info;
        mJSCallback = jsCallback;

        PermissionHelper.requestPermission((Activity) webView.getContext(),
                PermissionHelper.CODE_WRITE_EXTERNAL_STORAGE,
                mPermissionGrant);

    }


    private static PermissionCallback mPermissionGrant = new PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionHelper.CODE_WRITE_EXTERNAL_STORAGE:
                    Log.i("FortumoActivity", "CODE_WRITE_EXTERNAL_STORAGE grant");
                    // Uses the request stored by the latest uploadImage call.
                    localImageUpload(mWebView, mInfo, mJSCallback);
                    break;

            }
        }
    };

    private static void localImageUpload(final WebView webView,
                                         String info,
                                         final JsCallback jsCallback) {

        // One upload at a time: a request while another is pending returns without answering its
        // callback.
        if (uploadCallback != null) {
            return;
        }

        uploadCallback = jsCallback;
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(UPLOAD_IMAGE_INFO, info);
        // The info text joins the common parameters and the signature is computed over that map
        // before being added, so the signature is not among the signed values.
        uploadParamMap = HttpClient.withCommonParams(paramMap);
        // Calc signature
        String signature = HttpClient.signParams(uploadParamMap);
        uploadParamMap.put("signature", signature);
        //select file
        File imageStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
                , "TestApp");

        // Create storage directory if it does not exist
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }

        // The file is named from the current time in milliseconds, as IMG_<millis>.png under the
        // pictures folder.
        File file = new File(imageStorageDir.toString() + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis()) + ".png");

        // Stored for WebViewManager, which uploads from this URI when the activity result has no
        // intent.
        UploadConstants.uploadUri = Uri.fromFile(file);

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("capture", true);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadConstants.uploadUri);
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);

        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra("file", true);

        i.setType("image/*");
        ((Activity) webView.getContext()).startActivityForResult(i, UploadConstants.requestCode);
    }

}
