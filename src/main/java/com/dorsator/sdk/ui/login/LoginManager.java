/*
 * Runs the SDK's login screen on an Android activity through one shared instance. The panel is
 * inflated over the activity's content, up to seven buttons are filled from the game config's
 * login list, and each tap is routed to guest, account or third-party login. Results go to
 * loginListener, which stores the user, sets loggedIn and reloads UI config. It then shows a
 * three-second banner and a pending bulletin, and hands the result to the caller's callback on the
 * UI thread. Bind mode reuses the same panel but sends provider results to bindListener, and every
 * public entry point overwrites the shared activity field.
 */
package com.dorsator.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.api.task.UiConfigLoader;
import com.dorsator.sdk.config.login.GuestLogin;
import com.dorsator.sdk.config.login.LogoutRequest;
import com.dorsator.sdk.config.login.LoginRequest;
import com.dorsator.sdk.facebook.FacebookLogin;
import com.dorsator.sdk.googleplay.GooglePlayLogin;
import com.dorsator.sdk.line.LineLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.tracker.TrackerManager;
import com.dorsator.sdk.twitter.TwitterManager;
import com.dorsator.sdk.ui.userinfo.UserInfoDialog;
import com.dorsator.sdk.ui.webview.TipsWebViewManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.BaseClickHandler;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.callback.CallbackManager;
import com.dorsator.sdk.util.dialog.DialogHelper;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.dorsator.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Registered as the click handler of every panel button, so taps reach onViewClick and then
 * handleClick.
 */
public class LoginManager extends BaseClickHandler{

    private static String logTag="GBLoginManager";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static LoginManager instance;

    /**
     * The last Activity passed to a public entry point; all views, dialogs and runOnUiThread calls
     * use whichever one was set most recently.
     */
    private Activity activity;
    /**
     * Non-null while the panel is attached; dismissLoginView detaches it and sets it back to null.
     */
    private View loginView;

    /**
     * Stops a second banner from being stacked while one is shown; hideLoginBanner resets it.
     */
    private boolean bannerShowing;
    /**
     * Set by startLogin and cleared at the end of loginListener.login, except on the unfinished
     * bind result, which returns before reaching the reset.
     */
    private boolean loginInProgress;

    /**
     * The seven panel buttons in layout order; slot i shows entry i of the login list.
     */
    private ArrayList<ImageButton> loginButtons;
    /**
     * Holds only four titles, for the first row of buttons.
     */
    private ArrayList<TextView> titleViews;
    private UserInfoDialog userInfoDialog;

    /**
     * Built by initBindListener and passed to provider logins while bindMode is set.
     */
    private GBSDKListener bindListener;
    /**
     * Set by showLoginPanel; bindListener forwards each bind outcome to it.
     */
    private GBSDKListener messageListener;
    /**
     * The listener given to startLogin; it is cleared only after a finished login.
     */
    private GBSDKListener loginCallback;
    /**
     * Used by showUserInfo and logoutDefault when the caller supplies no listener.
     */
    public GBSDKListener defaultListener;

    /**
     * Built by initLoginListener; it receives guest, account, auto-login and non-bind provider
     * results.
     */
    private GBSDKListener loginListener;

    //收到通知时关闭登录界面
    private CallbackManager.Callback refreshListener = new CallbackManager.Callback() {
        // Added to CallbackManager in populateLoginButtons and removed when dismissLoginView
        // detaches the panel.
        @Override
        public void onNotify() {
            dismissLoginView();
        }
    };

    /**
     * Only openUserInfo checks this flag.
     */
    public boolean disabled;

    /**
     * Checks for null again inside the class lock, so a thread that waited on the lock does not
     * build a second instance.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reaches the dialog only for users where isQLUser is true; with ifRandom it shows only
     * sometimes.
     */
    private void showBindAlert(GBSDKUserModel userModel, boolean ifRandom) {
        if(!userModel.isQLUser()){
            //不满足 isQLUser 时不显示
            return;
        }
        if (ifRandom == true) {
            // nextInt(5) returns 0 to 4 and only 1 passes, so the alert shows about one time in
            // five.
            if (new Random().nextInt(5) != 1) {
                return;
            }
        }

        // Built on the UI thread because Android dialogs must be created there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = activity.getString(R.string.gb_gamebegin_user_bind_alert);
                String btnText = activity.getString(R.string.gb_privacy_ok);
                String cancelText = activity.getString(R.string.gb_privacy_cancel);
                DialogHelper.showCancelableDialog(activity,"",msg,btnText, cancelText, new GBSDKListener() {
                    @Override
                    public void message(int code) {
                        super.message(code);
                        // Only the OK button starts binding; bindAccount(null) reopens the panel
                        // in bind mode with no extra listener.
                        if (code == DialogInterface.BUTTON_POSITIVE) {
                            //点击了绑定按钮
                            bindAccount(null);
                        }
                    }
                });
            }
        });
    }


    /**
     * Dispatches on the view's tag string; views without a tag are ignored.
     */
    private void handleClick(View view) {
        String tag = (String) view.getTag();
        if(tag==null){
            return;
        }

        Logger.warn(logTag,tag);
        GBSDKListener listener = loginListener;
        // In bind mode, provider logins report to bindListener instead of loginListener.
        if (SdkConfig.getInstance().bindMode) {
            listener = bindListener;
        }

        switch(tag){
            case "Close":
                dismissLoginView();
                break;
            case "Guest":
                LoadingDialog.showLoading(activity);
                // Guest always uses loginListener, but in bind mode populateLoginButtons drops
                // Guest from the list, so the button is not offered there.
                new GuestLogin().login(activity,loginListener);
                break;
            case "GameBegin":
                // GameBegin picks register-to-bind or a normal login dialog by the same bindMode
                // flag.
                if (SdkConfig.getInstance().bindMode) {
                    //show bind gb id dialog
                    new RegisterView().show(activity, bindListener, true);
                } else {
                    new LoginDialog().show(activity,loginListener);
                }
                break;
            case "Facebook":
                FacebookLogin.getInstance().login(activity, listener);
                break;
            case "GooglePlay":
                GooglePlayLogin.getInstance().login(activity, listener);
                break;
            case "Line":
                LineLogin.getInstance().login(activity, listener);
                break;
            case "Twitter":
                TwitterManager.getInstance().login(activity, listener);
                break;
            default:
                // Unrecognised tags are only logged.
                Logger.warn(logTag,"未知选项"+tag);
                break;
        }
    }

    /**
     * Restores the saved session; when nothing is saved it shows the login panel instead.
     */
    private void autoLogin() {
        GBSDKUserModel userModel = UserStorage.loadUser(activity);
        // Set even when the load returns null, which clears any user held from before.
        SdkConfig.getInstance().user = userModel;
        // Needs a non-empty uid. A null or empty uid falls through to the panel.
        if (userModel != null && userModel.uid != null && userModel.uid.length() > 0) {
            SdkConfig.getInstance().user = userModel;
            //自动登录
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", userModel.uid);
            params.put("token", userModel.token);
            // The stored uid and token go to the server, and the answer arrives through
            // loginListener.
            new LoginRequest().login(params, loginListener);
            //默认先显示loading dialog
            LoadingDialog.showLoadingDelayed(activity,500);
        } else {
            populateLoginButtons();
        }
    }

    /**
     * A new listener is built on every startLoginFlow and replaces the one before it.
     */
    private void initLoginListener() {
        loginListener = new GBSDKListener() {
            @Override
            public void login(boolean finished, String msg, GBSDKUserModel user, boolean isBind) {
                super.login(finished, msg, user,isBind);
                // Loading is dismissed first, on every result.
                LoadingDialog.dismissLoading();
                // When isBind is set and the result is not finished, the login buttons are shown
                // and the method returns early. The loggedIn reset, the callback and the
                // loginInProgress reset are all skipped in that case.
                if (isBind) {
                    if (finished == false) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateLoginButtons();
                            }
                        });
                        // An unfinished bind puts the buttons back so the player can pick again.
                        return;
                    } else {
                        // The user argument is replaced with the config's current user before the
                        // alert check.
                        user = SdkConfig.getInstance().user;
                        showBindAlert(user, true);
                    }
                } else {
                    // Only a finished normal login closes the panel and stores the user; a failed
                    // one leaves the panel open.
                    if (finished == true) {
                        dismissLoginView();
                        SdkConfig.getInstance().user = user;
                        try {
                            // A failed save is only printed, so login still completes.
                            UserStorage.saveUser(activity,user);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With ifRandom false, the bind alert always shows to users where isQLUser
                        // is true.
                        showBindAlert(user, false);
                    }
                }

                // A finished login marks the player logged in, reloads config with the uid when there
                // is a user, and then shows the banner and any pending notice on the UI thread.
                if (finished) {
                    SdkConfig.getInstance().loggedIn = true;
                    HashMap<String,String> params = new HashMap<>();
                    // With no user, loadConfig runs with an empty map and no login is tracked.
                    if(user!=null){
                        params.put("uid",user.uid);
                        TrackerManager.getInstance().trackLogin(user.uid);
                    }

                    new UiConfigLoader().loadConfig(params);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginBanner();
                            showPendingPage();
                        }
                    });
                } else {
                    SdkConfig.getInstance().loggedIn = false;
                }

                if (loginCallback != null) {
                    // user is reassigned above, so the Runnable gets a final copy. The caller's
                    // callback is cleared only after a finished login, so a failed attempt leaves it
                    // in place for the next result.
                    final GBSDKUserModel userCopy = user;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginCallback.login(finished, msg, userCopy);
                            if (finished) {
                                loginCallback = null;
                            }

                        }
                    });
                }

                // Reset last, so a new startLogin is accepted once every step above has run.
                loginInProgress = false;
            }
        };
    }

    /**
     * A bind outcome closes the panel, forwards the result to messageListener and leaves bind
     * mode.
     */
    private void initBindListener() {
        bindListener = new GBSDKListener() {
            @Override
            public void message(boolean success) {
                super.message(success);
                dismissLoginView();
                if (messageListener != null) {
                    messageListener.message(success);
                }
                SdkConfig.getInstance().bindMode = false;
            }
        };
    }

    /**
     * Runs on the UI thread. When no panel is attached it only resets bindMode.
     */
    private void dismissLoginView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginView != null) {
                    // The parent is the content container that addContentView placed the panel
                    // into.
                    ViewGroup vg = ((ViewGroup)loginView.getParent());
                    vg.removeView(loginView);
                    loginView = null;
                    CallbackManager.getInstance().removeListener(refreshListener);
                }
                SdkConfig.getInstance().bindMode = false;
            }
        });

    }

    /**
     * Inflates the panel as a full-screen view over the activity content. Each call adds a new
     * view and points loginView at it.
     */
    private void createLoginView() {
        LayoutInflater factory = LayoutInflater.from(activity);
        loginView = factory.inflate(R.layout.gb_login_main,null);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(loginView,p);

        ImageButton closeBtn = activity.findViewById(R.id.gb_login_close);

        // The close button hides only when showCloseButton is off and bind mode is off, so bind
        // mode always lets the player close the panel.
        if (!SdkConfig.getInstance().showCloseButton && !SdkConfig.getInstance().bindMode) {
            //disable close button
            closeBtn.setVisibility(View.GONE);
        } else {
            closeBtn.setOnClickListener(this);
        }
        // All seven buttons route clicks to onViewClick.
        activity.findViewById(R.id.gb_login_id1_btn).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_id2_btn).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_id3_btn).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_id4_btn).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_id5_btn).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_id6_btn).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_id7_btn).setOnClickListener(this);

        titleViews = new ArrayList<TextView>();
        loginButtons = new ArrayList<ImageButton>();

        loginButtons.add(activity.findViewById(R.id.gb_login_id1_btn));
        loginButtons.add(activity.findViewById(R.id.gb_login_id2_btn));
        loginButtons.add(activity.findViewById(R.id.gb_login_id3_btn));
        loginButtons.add(activity.findViewById(R.id.gb_login_id4_btn));
        loginButtons.add(activity.findViewById(R.id.gb_login_id5_btn));
        loginButtons.add(activity.findViewById(R.id.gb_login_id6_btn));
        loginButtons.add(activity.findViewById(R.id.gb_login_id7_btn));

        titleViews.add(activity.findViewById(R.id.gb_login_id1_title));
        titleViews.add(activity.findViewById(R.id.gb_login_id2_title));
        titleViews.add(activity.findViewById(R.id.gb_login_id3_title));
        // Buttons five to seven have no title view.
        titleViews.add(activity.findViewById(R.id.gb_login_id4_title));

        // The test area shows when debug or autoLogin is on. The gb_sdk_isdebug box mirrors
        // autoLogin and gb_sdk_islog mirrors debugMode.
        if (SdkConfig.getInstance().debugMode||SdkConfig.getInstance().autoLogin) {
            LinearLayout sdkTestView = activity.findViewById(R.id.gb_sdk_test);
            sdkTestView.setVisibility(View.VISIBLE);
            ((CheckBox) activity.findViewById(R.id.gb_sdk_isdebug)).setChecked(SdkConfig.getInstance().autoLogin);
            ((CheckBox) activity.findViewById(R.id.gb_sdk_islog)).setChecked(SdkConfig.getInstance().debugMode);
        }
    }

    /**
     * Registers the close-on-notify listener, builds the panel, then fills buttons by position
     * from the config's login list.
     */
    private void populateLoginButtons() {
        CallbackManager.getInstance().addListener(refreshListener);
        createLoginView();

        // Cloned so that removing Guest in bind mode leaves the config's list unchanged.
        ArrayList<String> items = (ArrayList<String> ) SdkConfig.getInstance().gameConfig.loginList.clone();
        if (SdkConfig.getInstance().bindMode) {
            //禁用quick login
            TextView title = this.activity.findViewById(R.id.gb_login_with_text);
            title.setText(this.activity.getString(R.string.gb_gamebegin_bind_type));
            // Walks from the end so that a removal does not shift entries not yet visited.
            for (int i = items.size() - 1; i >= 0; i--) {
                String str = items.get(i);
                if (str.equalsIgnoreCase("Guest")) {
                    items.remove(str);
                }
            }
        }

        // Entry i goes to button i. For example, ["Facebook","Guest"] gives button 0 the Facebook
        // icon and tag and button 1 the Guest ones. More than seven entries would make
        // loginButtons.get throw IndexOutOfBoundsException.
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            String tag = null;
            ImageButton button = loginButtons.get(i);
            int switchItem = -1;
            // Names not listed leave switchItem at -1, so that button gets no image or tag from
            // this method.
            switch (item) {
                case "Guest":
                    switchItem = 0;
                    break;
                case "Facebook":
                    switchItem = 1;
                    break;
                case "GooglePlay":
                    switchItem = 2;
                    break;
                case "GameBegin":
                    switchItem = 3;
                    break;
                case "Twitter":
                    switchItem = 4;
                    break;
                case "Line":
                    switchItem = 5;
                    break;
            }

            switch (switchItem) {
                case 0:
                    button.setImageResource(R.drawable.gb_login_guest);
                    tag = "Guest";
                    button.setTag(tag);
                    break;
                case 1:
                    button.setImageResource(R.drawable.gb_login_facebook);
                    tag = "Facebook";
                    button.setTag(tag);
                    break;
                case 2:
                    button.setImageResource(R.drawable.gb_login_googleplay);
                    tag = "GooglePlay";
                    button.setTag(tag);
                    break;
                case 3:
                    button.setImageResource(R.drawable.gb_login_gamebegin);
                    tag = "GameBegin";
                    button.setTag(tag);
                    break;
                case 4:
                    button.setImageResource(R.drawable.gb_login_twitter);
                    tag = "Twitter";
                    button.setTag(tag);
                    break;
                case 5:
                    button.setImageResource(R.drawable.gb_login_line);
                    tag = "Line";
                    button.setTag(tag);
                    break;
            }

            // The first four slots also get a title. Wechat and Guest use localized strings,
            // GameBegin uses the configured title when gameBeginTitleMode is 1, and any other
            // entry shows its raw name.
            if(i<4) {
                TextView textView = titleViews.get(i);
                String title = item;
                if(item.equalsIgnoreCase("Wechat")){
                    title = activity.getString(R.string.gb_login_wx);
                }else if(item.equalsIgnoreCase("Guest")){
                    title = activity.getString(R.string.gb_login_guest);
                }else if(item.equalsIgnoreCase("GameBegin")&&SdkConfig.getInstance().gameConfig.gameBeginTitleMode==1){
                    //配置了名称时使用配置的名称
                    title = SdkConfig.getInstance().gameConfig.gameBeginTitle;
                }

                textView.setText(title);
            }
        }

        // Unused slots are hidden. Slots 0 to 3 hide their parent, taking the title with them;
        // slots 4 to 6 hide only the button. With 3 entries, slot 3's parent and buttons 4, 5 and
        // 6 are hidden.
        for (int i = items.size(); i < 7; i++) {
            ImageButton button = loginButtons.get(i);
            if(i<4){
                View vg = (View) button.getParent();
                vg.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        // With four entries or fewer the second row is empty, so its separator line is hidden.
        if (items.size() <= 4) {
            View separateLine = activity.findViewById(R.id.gb_login_seperate_line);
            separateLine.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates a banner into the content view, plays its animation and removes it after 3000 ms.
     * It reads SdkConfig's user, which must be non-null here.
     */
    private void showLoginBanner() {
        if (bannerShowing == true) {
            return;
        }
        bannerShowing = true;
        String userName = SdkConfig.getInstance().user.userName;
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        LayoutInflater.from(activity).inflate(R.layout.gb_user_logined_banner,viewGroup,true);


        TextView textView = activity.findViewById(R.id.gb_login_success_banner_text);
        textView.setText(userName+" "+activity.getString(R.string.gb_login_success));

        LinearLayout targetView = activity.findViewById(R.id.gb_login_success_banner_linearlayout);
        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(),R.anim.gb_login_banner_anim);
        targetView.startAnimation(animation);

        //隐藏banner
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoginBanner();
            }
        }, 3 * 1000);
    }

    /**
     * Clears the flag even if the banner view is already gone.
     */
    private void hideLoginBanner() {
        bannerShowing = false;
        View view = activity.findViewById(R.id.gb_login_success_banner_linearlayout);
        if(view!=null) {
            ViewGroup vg = ((ViewGroup) view.getParent());
            vg.removeView(view);
        }
    }

    /**
     * Stores the activity, then opens the panel in bind mode with the given listener.
     */
    public void showLoginFrom(Activity activity, GBSDKListener listener) {
        this.activity = activity;
        bindAccount(listener);
    }

    public void showUserInfo(Context context) {
        openUserInfo(context,defaultListener);
    }

    /**
     * Does nothing when disabled. The dialog is kept so dismissUserInfo can close it.
     */
    public void openUserInfo(Context context, GBSDKListener listener) {
        if (disabled) {
            return;
        }
        this.activity = (Activity)context;
        userInfoDialog = new UserInfoDialog(activity, listener);
    }

    public void startLogin(Context context,boolean showCloseButton,GBSDKListener listener) {
        // Repeated calls are ignored until the listener clears loginInProgress.
        if (loginInProgress) {
            return;
        }
        this.loginInProgress = true;

        this.activity = (Activity)context;
        this.loginCallback = listener;
        // Read later by createLoginView when it decides whether to show the close button.
        SdkConfig.getInstance().showCloseButton = showCloseButton;

        // Until the game config has loaded, only loginPending is set and no view is shown. loginInProgress
        // stays true, so later startLogin calls return at once.
        if (!SdkConfig.getInstance().gameConfig.loaded) {
            //暂不显示登录界面，只记录标记
            SdkConfig.getInstance().loginPending = true;
        } else {
            //enable启用 显示登录界面
            startLoginFlow();
        }
    }

    @Override
    public void onViewClick(View view) {
        handleClick(view);
    }

    /**
     * bindMode is set before the panel is built so the panel shows bind titles and leaves out
     * Guest. A successful bind shows a toast and then reaches the caller's listener.
     */
    public void bindAccount(final GBSDKListener listener) {
        SdkConfig.getInstance().bindMode = true;
        showLoginPanel(new GBSDKListener() {
            @Override
            public void message(boolean success) {
                super.message(success);
                if (success) {
                    showBindSuccess();
                }
                if (listener != null) {
                    listener.message(success);
                }
            }
        });
    }

    /**
     * The listener must exist before autoLogin sends its request, because the reply goes to it.
     */
    public void startLoginFlow() {
        initLoginListener();
        autoLogin();
    }

    public void openUserCenter(Context context) {
        this.activity = (Activity) context;
        // The URL comes from the config entry keyed "user".
        String url = SdkConfig.getInstance().getUrl("user");
        WebViewManager.getInstance().show(this.activity, url);
    }

    /**
     * Reads uid, token and logintype from the current user, so a user with a non-null logintype
     * must be set. The provider sign-out runs only for Facebook, GooglePlay, Line and Twitter.
     */
    public void logout(Context context,GBSDKListener listener) {
        this.activity = (Activity) context;
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("uid", SdkConfig.getInstance().user.uid);
        params.put("token", SdkConfig.getInstance().user.token);
        new LogoutRequest().logout(context,params,listener);
        String loginType = SdkConfig.getInstance().user.logintype;
        if (loginType.equalsIgnoreCase("Facebook")) {
            FacebookLogin.getInstance().logout();
        } else if (loginType.equalsIgnoreCase("GooglePlay")) {
            GooglePlayLogin.getInstance().logout();
        } else if (loginType.equalsIgnoreCase("Line")) {
            LineLogin.getInstance().logout();
        } else if (loginType.equalsIgnoreCase("Twitter")) {
            TwitterManager.getInstance().logout();
        }
        // loggedIn and the stored user are cleared as soon as the calls above return.
        SdkConfig.getInstance().loggedIn = false;
        UserStorage.clearUser(activity);
    }

    /**
     * messageListener is set before bindListener is built, because bindListener forwards to it.
     */
    public void showLoginPanel(GBSDKListener listener) {
        this.messageListener = listener;
        initBindListener();
        populateLoginButtons();
    }

    public void dismissUserInfo() {
        // Does nothing when no dialog has been opened.
        if (userInfoDialog != null) {
            userInfoDialog.dismiss();
        }
    }

    public void openFeedback(Context context) {
        this.activity = (Activity) context;
        String url = SdkConfig.getInstance().getUrl("feedback");
        WebViewManager.getInstance().show(this.activity, url);
    }

    public void showBindSuccess() {
        // The toast is shown on the UI thread because bind results may come from another thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = LoginManager.this.activity.getString(R.string.gb_gamebegin_user_bind_success);
                ToastHelper.showToast(LoginManager.this.activity, msg);
            }
        });
    }

    /**
     * Shows the bulletin at once, skipping the shown-before check that showPendingPage does.
     */
    public void openNotice(Context context){
        this.activity = (Activity) context;
        String url = SdkConfig.getInstance().gameConfig.bulletinUrl;
        new TipsWebViewManager().show(this.activity,url);
    }
    public void logoutDefault(Context context) {
        logout(context,defaultListener);
    }

    /**
     * After 1000 ms, shows the bulletin only when its URL is non-null and UserStorage allows it,
     * then records it as shown.
     */
    private void showPendingPage() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = SdkConfig.getInstance().gameConfig.bulletinUrl;
                if (url != null) {
                    if (UserStorage.shouldShowPage(activity, url)) {
                        new TipsWebViewManager().show(activity,url);
                        UserStorage.markPageShown(activity, url);
                    }
                }
            }
        },1000);
    }
}
