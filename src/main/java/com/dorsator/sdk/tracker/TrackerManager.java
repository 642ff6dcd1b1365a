/*
 * Sends each game or lifecycle event to up to three sinks: the SDK's own StatsReporter through
 * trackAction, Facebook's AppEventsLogger and AppsFlyer. The public track methods normalize the
 * name with prefixEventName and can send it to StatsReporter. They then log it to Facebook under
 * forFB and to AppsFlyer under forAF, and each of these falls back to the prefixed name. init must
 * run before any path that uses appEventsLogger, since it stays null until then. Purchases are
 * tracked in two steps: trackIAPRequest stores order details in the static iapOrders map by
 * transaction id, and trackIAPSuccess looks them up to log revenue.
 */
package com.dorsator.sdk.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.b.a.b;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.dorsator.sdk.api.task.StatsReporter;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 同时支持GameBegin、AppsFlyer及FaceBook上报
 */
public class TrackerManager {

    /**
     * Tag for Logger output; the not-initialized messages log under a separate fixed tag instead.
     */
    private static String TAG = "GBTrackerManager";

    /**
     * Application context set by init and passed to every AppsFlyer call; trackPlay checks it for
     * null before showing toasts.
     */
    private Context appContext;
    /**
     * Created in init; every Facebook path dereferences it, so init is a precondition for all
     * track methods except trackAction-only paths.
     */
    private AppEventsLogger appEventsLogger;
    /**
     * Pending purchase details keyed by transaction id, written by trackIAPRequest and read by
     * trackIAPSuccess; being static, the map is shared process-wide, and a repeated id replaces
     * the earlier details.
     */
    private static Map<String, Map<String, String>> iapOrders = new HashMap<>();

    /**
     * Names already starting with gb_ pass through prefixEventName unchanged, so these are sent
     * exactly as written.
     */
    private String startEvent = "gb_Android_start";
    private String pauseEvent = "gb_Android_pause";
    private String stopEvent = "gb_Android_stop";
    private String destroyEvent = "gb_Android_destroy";
    private String resumeEvent = "gb_Android_resume";
    /**
     * Has no gb_ prefix, and prefixEventName keeps it bare because it compares against this value
     * ignoring case.
     */
    private String readyEvent = "ready";
    private String startLoadingEvent = "gb_Android_start_loading";
    private String endLoadingEvent = "gb_Android_end_loading";
    private String startResDownloadEvent = "gb_Android_start_res_download";
    private String endResDownloadEvent = "gb_Android_end_res_download";
    private String startUpdateEvent = "gb_Android_start_update";
    private String endUpdateEvent = "gb_Android_end_update";
    private String loginedEvent = "gb_Android_logined";
    private String serverIdEvent = "gb_Android_server_id";
    private String createRoleEvent = "gb_Android_create_role";
    private String startGuideEvent = "gb_Android_start_guide";
    private String endGuideEvent = "gb_Android_end_guide";
    private String scenesEvent = "gb_Android_scenes";
    private String levelEvent = "gb_Android_level";
    private String purchaseClickEvent = "gb_Android_purchase_click";
    private String purchaseRequestEvent = "gb_Android_purchase_request";
    private String purchaseFailedEvent = "gb_Android_purchase_failed";
    private String purchaseSuccessEvent = "gb_Android_purchase_success";


    private static TrackerManager instance;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls still get one
     * object.
     */
    public synchronized static TrackerManager getInstance() {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    /**
     * Logs a completed purchase to AppsFlyer as af_purchase, with revenue left as a string, and
     * then to Facebook through logPurchase. revenue must parse as a BigDecimal and currency must
     * be an ISO 4217 code, e.g. "4.99" and "USD", or the Facebook step throws after AppsFlyer has
     * already been called.
     */
    private void trackPurchase(final String productId,final String revenue,final String currency,final String transactionId){

        Map<String,Object> afEventValue = new HashMap<>();
        afEventValue.put("af_revenue", revenue);
        afEventValue.put("af_content_id", productId);
        afEventValue.put("af_currency", currency);

        AppsFlyerLib.getInstance().trackEvent(appContext, "af_purchase", afEventValue);

        BigDecimal logPurchaseRevenueValue = new BigDecimal(revenue);
        Bundle logPurchaseBundle = new Bundle();
        logPurchaseBundle.putString("orderId",transactionId);
        appEventsLogger.logPurchase(logPurchaseRevenueValue, Currency.getInstance(currency), logPurchaseBundle);

    }

    /**
     * Reports to StatsReporter only once SdkConfig is initialized, otherwise it logs and drops the
     * event. The caller's map is modified: an action entry with the event name is added, replacing
     * any existing one, and a null map is replaced by a fresh one.
     */
    private void trackAction(final String actionName,HashMap<String,String> eventValue){
        if (!SdkConfig.getInstance().initialized) {
            Log.i("GameBegin","GBSDK还没有初始化");
            return;
        }

        if(eventValue == null){
            eventValue = new HashMap<>();
        }
        eventValue.put("action", actionName);
        new StatsReporter().report(eventValue);
    }


    /**
     * 为事件名加上gb_的前缀
     * @param eventName
     * @return
     */
    private String prefixEventName(final String eventName){
        // For example, "level" becomes "gb_level" and "gb_x" stays the same, while "Ready" or
        // "ROLE" are returned as given. A null name throws here, so callers check for null first.
        if(eventName.startsWith("gb_")
                || eventName.equalsIgnoreCase(readyEvent)
                || eventName.equalsIgnoreCase("role")){
            return eventName;
        }
        return "gb_" + eventName;
    }

    /**
     * Skipped entirely for null; otherwise logged to Facebook and AppsFlyer under
     * gb_Android_server_id, with the id as the value of a parameter of the same name.
     */
    private void sendServerId(final String serverId){
        if(serverId == null){
            return;
        }

        b.a(serverId);

        String eventName = serverIdEvent;
        String value = serverId;

        Bundle params = new Bundle();
        params.putString(eventName, value);
        appEventsLogger.logEvent(eventName, params);

        Map<String,Object> afEventValue = new HashMap<>();
        afEventValue.put(eventName, value);
        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, afEventValue);

        Bundle eventValue = new Bundle();
        eventValue.putString(eventName, serverId);
    }

    /**
     * Same pattern as sendServerId but under gb_Android_create_role; nothing goes to StatsReporter
     * from here.
     */
    private void sendCreateRole(final String roleId) {
        if(roleId == null){
            return;
        }

        String eventName = createRoleEvent;
        String value = roleId;

        Bundle params = new Bundle();
        params.putString(eventName, value);
        appEventsLogger.logEvent(eventName, params);

        Map<String,Object> afEventValue = new HashMap<>();
        afEventValue.put(eventName, value);
        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, afEventValue);

    }

    /**
     * 初始化跟踪工具
     * */
    public void init(Activity activity){
        // Keeps the application context, not the activity, so the long-lived singleton does not
        // hold the activity.
        this.appContext = activity.getApplicationContext();

        FacebookSdk.setIsDebugEnabled(false);
        AppEventsLogger.activateApp(activity.getApplication());
        appEventsLogger = AppEventsLogger.newLogger(activity);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        b.a(requestCode,permissions,grantResults);
    }


    /**
     * 跟踪带值的事件
     * @param eventName 事件名
     * @param eventValue 事件值
     * @param forFB Facebook事件名，为null时使用加前缀后的事件名
     * @param forAF AppsFlyer事件名，为null时使用加前缀后的事件名
     * @param forGB 是否上报GameBegin
     */
    public void trackEventWithValue(String eventName,String eventValue,String forFB,String forAF,boolean forGB){

        // Returns silently on a null name or value. Example from trackLevel with "12":
        // StatsReporter gets {gb_Android_level=12, action=gb_Android_level}, and Facebook logs
        // gb_Android_level with gb_Android_level=12. AppsFlyer logs af_level_achieved with
        // af_level_achieved=12.
        HashMap<String,String> gbEventValue = new HashMap<>();

        if(eventName == null || eventValue == null){
            return;
        }

        Logger.debug(TAG,"eventName = " + eventName + "\t eventValue = " + eventValue);

        eventName = prefixEventName(eventName);

        gbEventValue.put(eventName,eventValue);

        if(forGB){
            trackAction(eventName,gbEventValue);
        }

        if(forFB == null){
            forFB = eventName;
        }

        Bundle params = new Bundle();
        params.putString(forFB, eventValue);
        // This runs even when the SDK is uninitialized; only the StatsReporter step checks that
        // flag.
        appEventsLogger.logEvent(forFB, params);

        if(forAF != null){
            eventName = forAF;
        }

        // eventName was replaced by forAF above, so the AppsFlyer parameter key follows forAF as
        // well as the event name.
        Map<String,Object> afEventValue = new HashMap<>();
        afEventValue.put(eventName, eventValue);
        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, afEventValue);



    }

    /**
     * 事件跟踪
     * @param eventName 事件名
     * */
    public void trackEventNamed(String eventName,String forFB,String forAF,boolean forGB) {

        // Checked here before any sink, so an uninitialized SDK reaches none of the three, unlike
        // the value and params variants.
        if (!SdkConfig.getInstance().initialized) {
            Log.i("GameBegin","GBSDK还没有初始化");
            return;
        }

        if(eventName == null){
            return;
        }
        Logger.debug(TAG,"eventName = " + eventName );

        eventName = prefixEventName(eventName);

        if(forGB){
            trackAction(eventName,null);
        }

        if(forFB == null){
            forFB = eventName;
        }

        // Name-only event: Facebook gets no parameters and AppsFlyer an empty map.
        appEventsLogger.logEvent(forFB);

        if(forAF != null){
            eventName = forAF;
        }

        HashMap<String,Object> afEventValue = new HashMap<>();

        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, afEventValue);
    }

    /**
     * 事件跟踪
     * @param eventName 事件名
     * @param evtVal 事件的属性值
     * @param forGB 是否上报GameBegin
     * */
    public void trackEvent(String eventName,String evtVal,boolean forGB){
        // Facebook and AppsFlyer names both default to the prefixed event name.
        trackEventWithValue(eventName,evtVal,null,null,forGB);
    }


    /**
     * 跟踪参数集合形式的事件
     * @param eventName 事件名
     * @param eventValue 事件参数
     * */
    public void trackEventWithParams(String eventName, HashMap<String,String> eventValue, String forFB,String forAF,boolean forGB) {

        // Both name and map are required; a null map returns early here, even though trackAction
        // alone would accept one.
        if (eventName == null || eventValue == null) {
            return;
        }

        Logger.debug(TAG, "eventName = " + eventName + "\t eventValue = " + eventValue.toString());

        eventName = prefixEventName(eventName);
        // trackAction adds action=<prefixed name> to eventValue, so when forGB is true that entry
        // is also copied to Facebook and AppsFlyer below, and it stays in the caller's map.
        if(forGB){
            trackAction(eventName,eventValue);
        }

        if(forFB == null){
            forFB = eventName;
        }

        //Facebook

        Bundle params = new Bundle();

        // Copies every entry into the Bundle as a string parameter; a null value is stored as
        // null.
        Iterator<Map.Entry<String, String>> entries = eventValue.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            params.putString(entry.getKey(), entry.getValue());
        }
        appEventsLogger.logEvent(forFB, params);

        //AppsFlyer

        if(forAF != null){
            eventName = forAF;
        }

        Map<String,Object> afEventValue = new HashMap<>();
        // AppsFlyer gets the same entries, under the forAF name when one is given.
        afEventValue.putAll(eventValue);
        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, afEventValue);

    }

    /**
     * 事件跟踪 适用于同时上报GameBegin及AppsFlyer两个数据平台用户行为跟踪
     *
     * @param eventName 事件名
     * */
    public void trackEventMap(String eventName,HashMap<String,String> eventValue,boolean forGB){
        trackEventWithParams(eventName,eventValue,null,null,forGB);
    }

    /**
     * 简单事件跟踪
     * @param eventName 事件名
     * */
    public void trackSimpleEvent(String eventName,boolean forGB){
        trackEventNamed(eventName,null,null,forGB);
    }



    /**
     * 等级跟踪
     * @param level 等级
     * */
    public void trackLevel(String level){
        // The level is sent as a string first. It is then parsed, and a non-numeric level such as
        // "10a" only prints a stack trace after the events have gone out.
        trackEventWithValue(levelEvent,level,null,"af_level_achieved",true);
        try{
            int levelInt = Integer.parseInt(level);
            b.a(levelInt);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 开始进入游戏事件跟踪
     * @param props serverId 服务器id
     *              roleId 角色id
     *              roleLevel 等级
     * */
    public void trackPlay(HashMap<String,String> props){
        // props must not be null. A missing serverId or roleId stops with a toast only when init
        // has set appContext. Without it the call goes on, and sendServerId and sendCreateRole
        // skip the null value.
        String serverId = props.get("serverId");
        String roleId = props.get("roleId");
        String lv = props.get("roleLevel");

        if(serverId == null && appContext != null){
            Toast.makeText(appContext,"服务器id（serverId）不能为空",Toast.LENGTH_LONG).show();
            return;
        }
        if(roleId == null && appContext != null){
            Toast.makeText(appContext,"角色id（roleId）不能为空",Toast.LENGTH_LONG).show();
            return;
        }

        // Stored globally on SdkConfig before any reporting.
        SdkConfig.getInstance().serverId = serverId;

        // props itself gets action=play added and is sent as it is, including serverId, roleId and
        // roleLevel.
        trackAction("play",props);

        sendServerId(serverId);
        sendCreateRole(roleId);
        // The level goes through trackLevel, so it reaches all three sinks only when roleLevel is
        // present.
        if(lv != null){
            trackLevel(lv);
        }

    }


    /**
     * 加载事件开始
     * */
    public void trackStartLoading(){
        trackSimpleEvent(startLoadingEvent,true);
    }

    /**
     * 游戏开始事件跟踪
     * @param act 当前Act
     * */
    public void trackStart(Activity act){
        trackSimpleEvent(startEvent,true);
    }

    /**
     * 跟踪场景
     * @param scene 场景
     * */
    public void trackScenes(String scene){
        trackEvent(scenesEvent,scene,true);
    }

    public void trackEndLoading(){
        trackSimpleEvent(endLoadingEvent,true);
    }

    public void trackPause(Activity act){
        trackSimpleEvent(pauseEvent,true);
    }

    /**
     * 登录事件
     * @param userId 登录用户id
     * */
    public void trackLogin(String userId){
        // forGB is false, so StatsReporter is skipped; AppsFlyer logs af_login with the user id
        // under key af_login.
        trackEventWithValue(loginedEvent,userId,null,"af_login",false);
        b.a(userId, b.b_2.TGTTypeRegistered, b.a.TGTSexUnknown,0,null);
    }

    public void trackStartResDownload(){
        trackSimpleEvent(startResDownloadEvent,true);
    }

    public void trackDestroy(Activity act){
        trackSimpleEvent(destroyEvent,true);
    }

    public void trackPurchaseClick(String productId){
        // Sent to Facebook and AppsFlyer only, with the product id as the value.
        trackEvent(purchaseClickEvent,productId,false);
    }


    public void trackEndResDownload(){
        trackSimpleEvent(endResDownloadEvent,true);
    }


    public void trackReady(Activity act){
        b.a(act);
        // ready keeps its bare name, so Facebook and AppsFlyer receive "ready" without the gb_
        // prefix.
        trackSimpleEvent(readyEvent,true);
    }

    /**
     * Stores the order so trackIAPSuccess can later log revenue; the keys product, amount and
     * currencyType are the ones it reads. For now only the transaction id is sent to Facebook and
     * AppsFlyer under gb_Android_purchase_request.
     */
    public void trackIAPRequest(final String transactionId, final String productId, final String revenue, final String currency, final String internalType, final String item){
        Map<String,String> eventDict = new HashMap<>();
        eventDict.put("product",productId);
        eventDict.put("amount",revenue);
        eventDict.put("currencyType",currency);
        eventDict.put("virtualCurrencyAmount",internalType);
        eventDict.put("payment",item);
        iapOrders.put(transactionId,eventDict);
        trackEvent(purchaseRequestEvent,transactionId,false);
    }

    public void trackIAPFailed(final String transactionId,final String reason){
        Logger.warn(TAG,"trackIAPFailed orderId = " + transactionId);
        Logger.warn(TAG,"trackIAPFailed reason = " + reason);
        // The reason is written only to the local log and is not part of the reported event.
        trackEvent(purchaseFailedEvent,transactionId,false);
    }

    public void trackIAPSuccess(final String transactionId){
        Logger.warn(TAG,"trackIAPSuccess orderId = " + transactionId);
        // An id never passed to trackIAPRequest finds no details and is ignored; a known id is
        // reported only through trackPurchase.
        Map<String,String> eventDict = iapOrders.get(transactionId);
        if(eventDict == null){
            return;
        }
        trackPurchase(eventDict.get("product"),eventDict.get("amount"),eventDict.get("currencyType"),transactionId);
    }

    public void trackStartGuide(){
        trackSimpleEvent(startGuideEvent,true);

    }

    public void trackStop(Activity act){
        b.b(act);
        trackSimpleEvent(stopEvent,true);
    }

    public void trackEndGuide(){
        // AppsFlyer receives this as af_tutorial_completion, while Facebook and StatsReporter use
        // the prefixed name.
        trackEventNamed(endGuideEvent,null,"af_tutorial_completion",true);
    }

    public void trackStartUpdate(){
        trackSimpleEvent(startUpdateEvent,true);
    }

    public void trackEndUpdate(){
        // AppsFlyer receives this as af_update with an empty parameter map.
        trackEventNamed(endUpdateEvent,null,"af_update",true);
    }

}
