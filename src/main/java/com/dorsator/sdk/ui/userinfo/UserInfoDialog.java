package com.dorsator.sdk.ui.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.MenuItem;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.ui.webview.jsjava.GBFloat;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心面板: lists the configured menu items under the user's name. Shown when constructed; a
 * chosen item opens its page in the SDK WebView with the GBFloat bridge.
 */
public class UserInfoDialog {

    private AlertDialog dialog;

    public UserInfoDialog(final Activity activity, final GBSDKListener listener) {
        SdkConfig config = SdkConfig.getInstance();
        // A copy, so a config reload while the panel is open does not shift the indexes.
        final List<MenuItem> items = new ArrayList<MenuItem>(config.uiConfig.items);

        String[] titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String title = items.get(i).title;
            titles[i] = title == null ? "" : title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        GBSDKUserModel user = config.user;
        if (user != null) {
            builder.setTitle(user.userName);
        }
        builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                MenuItem item = items.get(which);
                //打开对应页面
                WebViewManager.getInstance().showWithListener(activity, item.href, "GBSDK",
                        GBFloat.class, listener);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
