/*
 * Shows a form, added full-screen to the Activity's content, that either registers a new account
 * or, in bind mode, binds the current SDK user to the entered account. Both paths share
 * validateInput, including the policy checkbox, and send the request with a delayed loading
 * indicator. The reply hides the indicator and, on success, stores the credentials and removes the
 * form. Registration also reports to the caller's listener and notifies CallbackManager, while
 * binding replaces the stored SDK user and reports through listener.message.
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
import com.dorsator.sdk.config.login.GameBeginBind;
import com.dorsator.sdk.config.login.GameBeginRegister;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.BaseClickHandler;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.callback.CallbackManager;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.dorsator.sdk.util.keyboard.KeyboardHelper;
import com.dorsator.sdk.ui.webview.WebViewManager;

import java.util.HashMap;

public class RegisterView extends BaseClickHandler {
    private View rootView;
    private Activity activity;
    private EditText usernameInput;
    private EditText passwordInput;
    private ImageButton checkBox;
    private Button registerButton;
    private ViewGroup parentView;

    private GBSDKListener listener;
    /**
     * Set to true by show and flipped by the checkbox; validateInput rejects any submit while it
     * is false.
     */
    private boolean policyAccepted;
    // true: bind the current user to the entered account instead of registering a new one
    private boolean bindMode;
    private int scrollOffset = 0;
    /**
     * Kept so dismiss can remove the same listener object that observeKeyboard registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Uses the same keyboard logic as LoginDialog, with a 10-pixel margin. While the gap between
     * root height and visible bottom exceeds 150, the offset grows by the distance the input's
     * bottom sits below the visible frame, clamped at 0. Example: root 1920, frame bottom 1000,
     * button top 1020 and height 80 give scrollY 100 and offset 110.
     */
    private void observeKeyboard(final View watchedView, final View inputView) {
        watchedView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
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
        });
    }

    /**
     * Routes the Done key on the password field to the same action as the main button, chosen by
     * bindMode.
     */
    private void setEnterListener(){
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(bindMode)
                        bindAccount();
                    else
                        register();
                }
                return false;
            }
        });
    }

    /**
     * Sends the entered account and password together with the name of the user currently held in
     * SdkConfig, so a logged-in user must exist before bind mode is used.
     */
    private void bindAccount() {
        if (!validateInput()) {
            return;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("account", usernameInput.getText().toString());
        parameters.put("password", passwordInput.getText().toString());
        parameters.put("userName", SdkConfig.getInstance().user.userName);

        new GameBeginBind().bind(activity, parameters, new GBSDKListener() {
            @Override
            public void login(boolean success, String message, GBSDKUserModel user) {
                super.login(success, message, user);
                if (user != null) {
                    user.psd = passwordInput.getText().toString();
                }
                // UI work is posted to the main thread; the user update below runs right away on
                // the thread that delivered the callback, without waiting for it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if (!success) {
                            ToastHelper.showToast(activity, message);
                            return;
                        }

                        saveCredentials();
                        dismiss();
                    }
                });
                // A failed bind leaves the stored user untouched.
                if(!success) {
                    return;
                }
                //更新下user
                SdkConfig.getInstance().user = user;
                // A failure to persist the new user is only printed; the in-memory user has
                // already been replaced.
                try {
                    UserStorage.saveUser(activity,user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success is reported through message(true) rather than login, and unlike
                // registration no CallbackManager notification is sent.
                if(listener!=null) {
                    listener.message(true);
                }
            }
        });
        LoadingDialog.showLoadingDelayed(activity, 500);
    }

    /**
     * Sends only the name and password. On reply, the caller's listener gets the result first,
     * with the typed password copied onto any returned user; then the UI step runs on the main
     * thread.
     */
    private void register(){
        if (!validateInput()) {
            return;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("userName", usernameInput.getText().toString());
        parameters.put("password", passwordInput.getText().toString());

        new GameBeginRegister().register(activity, parameters, new GBSDKListener() {
            @Override
            public void login(boolean success, String message, GBSDKUserModel user) {
                super.login(success, message, user);
                if (null != user) {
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
                        saveCredentials();
                        dismiss();

                        // When this form was opened from LoginDialog, this notification fires its
                        // closeCallback, so the login form is removed along with this one.
                        CallbackManager.getInstance().notifyListeners();
                    }
                });
            }
        });
        LoadingDialog.showLoadingDelayed(activity, 500);

    }

    /**
     * Uses the same "_name" and "_psd" keys as LoginDialog, so a new account is prefilled the next
     * time the login form opens.
     */
    private void saveCredentials(){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("_name", usernameInput.getText().toString());
        parameters.put("_psd", passwordInput.getText().toString());
        UserStorage.saveCredentials(activity, parameters, "_name","_psd");
    }

    /**
     * Stops at the first failure with its own toast: the policy must be accepted, the name
     * non-empty and 3 to 20 characters, then the password non-empty and 6 to 20. An unticked
     * policy is reported even when the fields are empty.
     */
    private boolean validateInput(){
        String message = "";
        if(!policyAccepted) {
            message = activity.getString(R.string.gb_login_gamebegin_privacy_policy_check_text);
            ToastHelper.showToast(activity, message);
            return false;
        }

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
     * Assumes inflate has run, since both rootView and parentView are set only there.
     */
    private void dismiss() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        parentView.removeView(rootView);
    }

    protected void inflate(){
        rootView = LayoutInflater.from(activity).inflate(R.layout.gb_login_gamebegin_register, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, params);
        parentView = (ViewGroup)rootView.getParent();

        usernameInput = activity.findViewById(R.id.gb_register_username);
        if(SdkConfig.getInstance().gameConfig.loginMode==1){
            String account = activity.getString(R.string.gb_login_hint_login_name).replace("GameBegin",SdkConfig.getInstance().gameConfig.displayName);
            usernameInput.setHint(account);
        }

        passwordInput = activity.findViewById(R.id.gb_register_psd);
        checkBox = activity.findViewById(R.id.gb_register_check_box);
        checkBox.setOnClickListener(this);
        ImageButton closeButton = activity.findViewById(R.id.gb_register_close);
        if(SdkConfig.getInstance().showCloseButton) {
            closeButton.setOnClickListener(this);
        }else {
            closeButton.setVisibility(View.GONE);
        }
        activity.findViewById(R.id.gb_register_back).setOnClickListener(this);
        activity.findViewById(R.id.gb_register_policy_btn).setOnClickListener(this);

        registerButton = activity.findViewById(R.id.gb_register_btn);
        registerButton.setOnClickListener(this);

        // The keyboard listener watches this inner layout, which is what gets scrolled, rather
        // than the whole inflated view.
        LinearLayout scrollView = activity.findViewById(R.id.gb_login_gamebegin_register);
        observeKeyboard(scrollView, registerButton);
        setEnterListener();
        KeyboardHelper.setupHideKeyboard(activity, rootView);
        // Bind mode only relabels the button; the fields and checks stay those of registration.
        if(bindMode){
            registerButton.setText(activity.getString(R.string.gb_gamebegin_user_bind));
        }
    }

    /**
     * bindMode has to be stored before inflate, which reads it for the button label.
     * policyAccepted starts true so the form can be submitted without touching the checkbox.
     */
    public void show(Context context, GBSDKListener listener,boolean bindMode){
        activity = (Activity)context;
        this.listener = listener;
        policyAccepted = true;

        this.bindMode = bindMode;
        inflate();
    }

    @Override
    public void onClick(View v) {
        KeyboardHelper.hideKeyboard(activity);
        int id = v.getId();
        // Close removes the form and notifies CallbackManager listeners; back removes it alone.
        if(id == R.id.gb_register_close){
            dismiss();
            CallbackManager.getInstance().notifyListeners();
        } else if (id == R.id.gb_register_back) {
            dismiss();
        } else if (id == R.id.gb_register_btn) {
            if(bindMode)
                bindAccount();
            else
                register();
        } else if (id == R.id.gb_register_check_box) {
            // Each tap flips acceptance and shows or hides the tick image to match; the tick's
            // initial visibility comes from the layout.
            policyAccepted = !policyAccepted;
            int visibility = policyAccepted ? View.VISIBLE : View.INVISIBLE;
            activity.findViewById(R.id.gb_register_check_box_yes).setVisibility(visibility);
        } else if (id == R.id.gb_register_policy_btn) {
            // Opens the privacy policy page in the SDK's web view over the form.
            WebViewManager.getInstance().show(activity, "http://sdk.example/about-sdkGamePrivacy-lang-en.html");
        }
    }


}
