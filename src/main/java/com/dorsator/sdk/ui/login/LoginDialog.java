/*
 * Shows the account login form as a full-screen view added to the Activity's content, not as a
 * separate window. Input is checked locally and then sent with the login request. On reply the
 * loading indicator is hidden and the result goes to the caller's listener; on success the
 * credentials are stored, the view is removed and CallbackManager is notified. Opening the
 * register or retrieval view registers closeCallback, so a notification from those views removes
 * this one too.
 */
package com.dorsator.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.config.login.GameBeginLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.BaseClickHandler;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.callback.CallbackManager;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.dorsator.sdk.util.keyboard.KeyboardHelper;

import java.util.HashMap;

public class LoginDialog extends BaseClickHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    private GBSDKListener listener;
    private View rootView;
    private Activity activity;

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button retrievePsdButton;
    private Button registerButton;

    private ViewGroup parentView;
    private View watchedView;
    private View inputView;
    /**
     * Current vertical scroll of the form; it accumulates across layout passes while the keyboard
     * stays up and resets to 0 when it goes.
     */
    private int scrollOffset = 0;
    /**
     * Storage keys shared by saveCredentials and restoreCredentials, so a saved login is prefilled
     * the next time the form is inflated.
     */
    private String nameKey = "_name";
    private String psdKey = "_psd";
    private void observeKeyboard(final View v, View input) {
        watchedView = v;
        inputView = input;

        v.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Lets the keyboard's Done action on the password field submit the form; returning false
     * leaves the default Done handling in place.
     */
    private void setEnterListener(){
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitIfValid();
                }
                return false;
            }
        });
    }

    private void submitIfValid(){
        if(validateInput()){
            doLogin();
        }
    }

    /**
     * Builds the request from the current field text with a fixed remember flag and starts the
     * login. It then schedules the loading indicator with a delay of 500. The reply posts its UI
     * work with runOnUiThread, so that work runs on the main thread whichever thread delivers the
     * callback.
     */
    private void doLogin() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("userName", usernameInput.getText().toString());
        parameters.put("password", passwordInput.getText().toString());
        parameters.put("remember","1");
        new GameBeginLogin().login(activity, parameters, new GBSDKListener() {
            @Override
            public void login(boolean success, String message, GBSDKUserModel user) {
                super.login(success, message, user);
                if (null != user) {
                    // Copies the typed password onto the returned user before the caller's
                    // listener sees it.
                    user.psd = passwordInput.getText().toString();
                }
                if (null != listener) {
                    listener.login(success, message, user, false);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if(!success) {
                            ToastHelper.showToast(activity, message);
                            return;
                        }
                        // Save, remove, then notify: dismiss has already unregistered
                        // closeCallback, so the notification reaches only other registered
                        // callbacks.
                        saveCredentials();
                        dismiss();
                        CallbackManager.getInstance().notifyListeners();
                    }
                });
            }
        });
        LoadingDialog.showLoadingDelayed(activity, 500);
    }

    /**
     * Checks the fields in order and stops at the first failure with its own toast: the name must
     * be non-empty and 3 to 20 characters, then the password non-empty and 6 to 20. A 2-character
     * name fails before the password is looked at.
     */
    private boolean validateInput(){
        String message = "";
        if(usernameInput.getText()==null||usernameInput.getText().length()==0) {
            message = activity.getString(R.string.gb_login_name_no_empty);
            ToastHelper.showToast(activity, message);
            return false;
        }

        if(usernameInput.getText().length()<3 || usernameInput.getText().length()>20) {
            message = activity.getString(R.string.gb_login_name_wrong_length);
            ToastHelper.showToast(activity, message);
            return false;
        }

        if(passwordInput.getText()==null||passwordInput.getText().length()==0) {
            message = activity.getString(R.string.gb_login_psd_no_empty);
            ToastHelper.showToast(activity, message);
            return false;
        }

        if(passwordInput.getText().length()<6 || passwordInput.getText().length()>20) {
            message = activity.getString(R.string.gb_login_login_wrong_psd);
            ToastHelper.showToast(activity, message);
            return false;
        }
        return true;
    }

    /**
     * Unregisters closeCallback first, so a later notification cannot dismiss the form again. The
     * layout listener and the view are touched only once inflate has set parentView and rootView.
     */
    private void dismiss() {
        CallbackManager.getInstance().removeListener(closeCallback);
        if (parentView != null && rootView != null) {
            removeLayoutListener();
            parentView.removeView(rootView);
        }
    }

    private void saveCredentials(){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(nameKey, usernameInput.getText().toString());
        parameters.put(psdKey, passwordInput.getText().toString());
        UserStorage.saveCredentials(activity, parameters, nameKey,psdKey);
    }

    private void restoreCredentials(){
        HashMap<String, String> parameters = UserStorage.loadCredentials(activity, nameKey, psdKey);
        usernameInput.setText(parameters.get(nameKey));
        passwordInput.setText(parameters.get(psdKey));
    }

    private void removeLayoutListener() {
        watchedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Registered while a register or retrieval view is open; any CallbackManager notification then
     * dismisses this form.
     */
    CallbackManager.Callback closeCallback = new CallbackManager.Callback() {
        @Override
        public void onNotify() {
            dismiss();
        }
    };

    /**
     * Adds the layout to the Activity's content at full size. Views are looked up through the
     * Activity, which finds them only after addContentView has attached the layout.
     */
    protected void inflate(){
        rootView = LayoutInflater.from(activity).inflate(R.layout.gb_login_gamebegin, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, params);
        parentView = (ViewGroup)rootView.getParent();

        usernameInput = activity.findViewById(R.id.gb_login_username);
        if(SdkConfig.getInstance().gameConfig.loginMode==1){
            // In login mode 1, the hint's literal placeholder word is replaced with the configured
            // display name.
            String account = activity.getString(R.string.gb_login_hint_login_name).replace("GameBegin",SdkConfig.getInstance().gameConfig.displayName);
            usernameInput.setHint(account);
        }
        passwordInput = activity.findViewById(R.id.gb_login_psd);
        loginButton = activity.findViewById(R.id.gb_gamebegin_login_btn);
        retrievePsdButton = activity.findViewById(R.id.gb_gamebegin_retrieve_psd_btn);
        registerButton = activity.findViewById(R.id.gb_gamebegin_register_btn);

        ImageButton closeButton = activity.findViewById(R.id.gb_gamebegin_close);
        if(SdkConfig.getInstance().showCloseButton) {
            closeButton.setOnClickListener(this);
        }else {
            closeButton.setVisibility(View.GONE);
        }
        activity.findViewById(R.id.gb_gamebegin_back).setOnClickListener(this);
        loginButton.setOnClickListener(this);
        retrievePsdButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        observeKeyboard(rootView, loginButton);
        restoreCredentials();
        setEnterListener();
        KeyboardHelper.setupHideKeyboard(activity, rootView);
    }

    public void show(Context context, GBSDKListener listener) {
        activity = (Activity)context;
        this.listener = listener;
        inflate();
    }

    /**
     * Close and back both remove the form, but only close also notifies CallbackManager listeners.
     * The retrieval and register buttons open their view on top and register closeCallback, so a
     * close from those views, or a successful registration, also removes this form.
     */
    @Override
    public void onClick(View v) {
        KeyboardHelper.hideKeyboard(activity);
        int id = v.getId();
        if(id == R.id.gb_gamebegin_close){
            dismiss();
            CallbackManager.getInstance().notifyListeners();
        } else if (id == R.id.gb_gamebegin_back) {
            dismiss();
        } else if (id == R.id.gb_gamebegin_login_btn) {
            submitIfValid();
        } else if (id == R.id.gb_gamebegin_retrieve_psd_btn) {
            new RetrievePasswordView().show(activity, listener);
            CallbackManager.getInstance().addListener(closeCallback);
        } else if (id == R.id.gb_gamebegin_register_btn) {
            new RegisterView().show(activity, listener, false);
            CallbackManager.getInstance().addListener(closeCallback);
        }
    }

    /**
     * Treats a gap of over 150 pixels between the root height and the visible frame's bottom as an
     * open keyboard. It then scrolls by how far the button's bottom sits below that frame, plus
     * 10. Example: root 1920, frame bottom 1100, button top 1150 and height 100 give scrollY 150
     * and offset 160. If layout runs again after the scroll, the button top reads 990, so scrollY
     * is -10 and the offset stays 160.
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        watchedView.getWindowVisibleDisplayFrame(r);

        int heightDiff = watchedView.getRootView().getHeight() - r.bottom;
        if(heightDiff > 150) { // If keyboard is visible
            int[] viewPos = new int[2];
            inputView.getLocationInWindow(viewPos);
            int scrollY = viewPos[1] + inputView.getHeight() - r.bottom;

            scrollOffset = Math.max(0, scrollOffset + scrollY + 10);
        } else {
            scrollOffset = 0;
        }

        watchedView.scrollTo(0, scrollOffset);
    }
}
