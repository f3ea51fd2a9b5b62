/*
 * Static entry point through which a host app configures the chat support service and opens its
 * screens. init stores the host Activity, hands app and package details to ElvaServiceController
 * on the UI thread and registers one lifecycle callback. Each show method then uses that stored
 * Activity to post an Intent onto the UI thread, and opens nothing but an error log while no
 * Activity is stored. Most show methods first call CheckInitState and return early when the
 * lifecycle flag is clear and the controller reports initialization unfinished. Caller maps lose
 * their display keys in cleanConfigData, the rest goes through parseConfigDictionary into a JSON
 * string extra, and the removed keys may travel as separate boolean extras.
 */
package com.miraro.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.QAWebActivity;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one host Activity and one lifecycle
 * callback instance.
 */
public class ELvaChatServiceSdk {
    /**
     * Callback type handed to ElvaServiceController by setOnInitializedCallback; this class never
     * invokes onInitialized itself.
     */
    public interface OnInitializationCallback {
        void onInitialized();
    }

    /**
     * Activity used as Context and UI-thread handle by every show method; init and showStoreReview
     * replace it only with a non-null argument, while setHostActivity stores whatever it gets,
     * null included.
     */
    private static Activity hostActivity = null;
    private static OnInitializationCallback mOnInitializationCallback;
    /**
     * A single shared instance, so the unregister call in init removes exactly the registration
     * that an earlier init added.
     */
    private static final MainLifecycleCallback mainLifecycleCallback = new MainLifecycleCallback();

    /**
     * Keys that cleanConfigData lifts out of a caller's map and turns into boolean display flags;
     * a key that is absent or mapped to null is left alone.
     */
    private static final String[] DISPLAY_KEY = {"hideSelferviceInterface","hideContactCustomer", "showConversationFlag","directConversation","showContactButtonFlag"};

    /**
     * Screen selectors sent as the showType extra; BOT_CHAT also serves as the default reqType for
     * web pages.
     */
    public static final int BOT_CHAT = 0;
    public static final int SINGLE_FAQ = 1;
    public static final int FAQS = 2;
    public static final int HUMAN_CHAT = 3;

    /**
     * Opens the Q&A web screen for a player without any initialization check; the uid and name are
     * sent as the extras uid and nickname.
     */
    public static void showQACommunity(final String playerUid, final String playerName) {
        if (hostActivity != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, QAWebActivity.class);
                        intent.putExtra("uid", playerUid);
                        intent.putExtra("nickname", playerName);

                        hostActivity.startActivity(intent);
                    }catch (Exception e)
                    {
                        Log.e("elvaChat", "showElvaChatServiceS start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            Log.e("elvaChat","showElvaChatServiceS hostActivity is null");
        }
    }

    /**
     * Returns null for a null or empty map. Otherwise, for each display key whose value is
     * non-null, records true under that key and removes it from config, so the caller's map is
     * changed in place. The stored value is always true whatever the original was:
     * {hideContactCustomer=false, level=3} yields {hideContactCustomer=true} and leaves config as
     * {level=3}.
     */
    @SuppressWarnings("null")
    private static Map<String, Boolean> cleanConfigData(HashMap config) {
        if(config == null||config.size() == 0){
            return null;
        }
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        for (String key: DISPLAY_KEY) {
            if (config.get(key) != null){
                // clean the config dic
                map.put(key, true);
                config.remove(key);
            }
        }
        return map;
    }

    /**
     * Copies each flag from cleanConfigData into the intent as a boolean extra; a null or empty
     * map or a null intent adds nothing, which covers the null that cleanConfigData returns for
     * empty input.
     */
    @SuppressWarnings("null")
    private static void putData(Map<String, Boolean> config, Intent intent) {
        if(config == null||config.size() == 0||intent == null)return ;
        for (Map.Entry<String, Boolean> map : config.entrySet()) {
            intent.putExtra(map.getKey(),map.getValue());
        }
    }

    /**
     * Returns the ping value that ElvaData holds for the given host.
     */
    public static String getPing(String hostip)
    {
        return  ElvaData.getInstance().getPingValue(hostip);
    }

    /**
     * Joins the known ping hosts with commas and no trailing separator: hosts a and b give "a,b",
     * a single host gives just its name, and an empty set gives an empty string. Order follows the
     * set's iteration order.
     */
    public static String getPingHosts()
    {
        Set<String> hosts =  ElvaData.getInstance().getPingHosts();
        List<String>  list = new ArrayList<>();
        list.addAll(hosts);
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<list.size();i++)
        {
            sb.append(list.get(i));
            if (i < list.size()-1)
                sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Passes a null Activity, so this works only when an Activity was stored earlier by init,
     * showStoreReview or setHostActivity; otherwise the app id is still set but the controller is
     * never initialized.
     */
    public static void init(String appSecret, String domain, String appId) {
        ELvaChatServiceSdk.init(null, appSecret, domain, appId);
    }

    /**
     * A non-null activity replaces the stored host; a null one keeps whatever was stored before.
     */
    public static void init(Activity activity, String appKey, String domain, String appId) {
        if (activity != null) {
            ELvaChatServiceSdk.hostActivity = activity;
        }
        // An empty app id or the literal text "null" stops here, before anything reaches the
        // controller.
        if (TextUtils.isEmpty(appId) || CommonUtils.isSame(appId, "null")) {
            Log.e("elvaChat", "ElvaChatServiceSdk init appId is null");
            return;
        }

        final String fappSecret = appKey;
        final String fdomain = domain;
        final String fappId = appId;

        // The app id is set synchronously, ahead of the UI-thread work, so it is in place even
        // when no host Activity exists.
        setAppId(fappId);
        // Everything below needs an Activity: the UI-thread task, the lifecycle registration and
        // the launcher lookup.
        if (hostActivity != null) {

            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Defaults used when package lookup fails. If getApplicationInfo or
                    // getPackageInfo throws NameNotFoundException, the package name may already
                    // hold the real value while version and label keep these defaults.
                    String hostPackageName = "unknown";
                    String hostAppVersion = "0.0.0";
                    String hostApplicationName = "unknown";
                    try {
                        hostPackageName = hostActivity.getPackageName();
                        PackageManager pm = hostActivity.getPackageManager();
                        PackageInfo p;
                        ApplicationInfo ai;
                        ai = pm.getApplicationInfo(hostPackageName, 0);
                        p = pm.getPackageInfo(hostPackageName, 0);
                        hostAppVersion = p.versionName;
                        // getApplicationLabel returns a CharSequence, hence the cast; a null
                        // ApplicationInfo gives the label (unknown).
                        hostApplicationName = (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("appSecret", fappSecret);
                    params.put("domain", fdomain);
                    params.put("appId", fappId);
                    params.put("hostPackageName", hostPackageName);
                    params.put("hostAppVersion", hostAppVersion);
                    params.put("hostApplicationName", hostApplicationName);
                    // init and sendInitRequest run one after the other inside the same UI-thread
                    // task, so the controller always has these parameters before the request is
                    // sent.
                    ElvaServiceController.getInstance().init(hostActivity, params);
                    ElvaServiceController.getInstance().sendInitRequest();
                }
            });
            // Registered once: a later init call replaces the earlier registration.
            hostActivity.getApplication().unregisterActivityLifecycleCallbacks(mainLifecycleCallback);
            hostActivity.getApplication().registerActivityLifecycleCallbacks(mainLifecycleCallback);

            // The launcher Activity is looked up only to log it next to the current Activity's
            // class; a package with no launch intent logs null.
            Intent launchIntent = hostActivity.getPackageManager().getLaunchIntentForPackage(hostActivity.getPackageName());
            String launcherClassName = launchIntent == null ? null : launchIntent.getComponent().getClassName();
            String className = hostActivity.getComponentName().getClassName();
            Log.d("Aihelp","init 接口。当前Activity："+className+".应用Lancer Activity："+launcherClassName);
        }else {
            Log.e("ElvaChat","ElvaChatServiceSdk init init_hostActivity is null");
        }
    }

    /**
     * Delegates with an empty map, which makes customData a one-field JSON object holding only
     * serverId.
     */
    public static void showElvaChatService(final String npcName, final String userName, final String uid, final String parseId, final String serverId, final String showConversationFlag) {
        showElvaChatService(npcName, userName, uid, parseId,serverId, showConversationFlag,new HashMap<String, Object>());
    }

    public static void showElvaChatService(String npcName, String userName, String uid, String parseId, String serverId, String showConversationFlag, HashMap<String, Object> customData) {
        // When the lifecycle flag is already set the controller check is skipped; otherwise
        // nothing opens until the controller reports itself initialized.
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }

        final String temNpcName = npcName;
        final String tempName = userName;
        final String tempParseId = parseId;
        final String tempUid = uid;
        final String tempServerId = serverId;
        final String tempShowConversationFlag = showConversationFlag;

        String customDataStr;
        // With a non-empty map, display keys are removed first and the remainder goes through
        // parseConfigDictionary into JSON. Without one, the JSON is built by concatenation:
        // serverId s1 gives {"serverId":"s1"} and a null serverId gives {"serverId":"null"}.
        if (customData != null && customData.size() > 0) {
            cleanConfigData(customData);
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        } else {
            customDataStr = "{\"serverId\":\"" + tempServerId + "\"}";
        }

        final String customDataStrF = customDataStr;
        if (hostActivity != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same Activity as showConversation; the two are told apart by showType
                        // BOT_CHAT here versus HUMAN_CHAT there.
                        Intent intent = new Intent(hostActivity, ChatMainActivity.class);
                        intent.putExtra("showType", BOT_CHAT);
                        intent.putExtra("npcName", temNpcName);
                        intent.putExtra("userName", tempName);
                        intent.putExtra("userId", tempUid);
                        intent.putExtra("serverId", tempServerId);
                        intent.putExtra("showConversationFlag", tempShowConversationFlag);
                        intent.putExtra("parseId", tempParseId);
                        intent.putExtra("customData", customDataStrF);
                        hostActivity.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("elvaChat", "showElvaChatServiceS start intent error", e);
                        e.printStackTrace();
                    }

                }
            });
        } else {
            Log.e("elvaChat", "showElvaChatServiceS hostActivity is null");
        }
    }

    /**
     * Resets the SSI state and requests it for this id before choosing a page. A FAQ found in the
     * local database with a non-empty body opens from that body; otherwise the FAQ's URL from
     * NetMQTT opens through showURL, which runs its own init check and display-key handling on
     * customData.
     */
    public static void showSingleFAQ(final String faqId, HashMap customData) {
        GetSSIStateRequest(faqId);
        ElvaDbData elvaDbData = new ElvaDbData();
        final Faq question = elvaDbData.getFaqByPublishId(faqId);

        if (question == null || CommonUtils.isEmpty(question.getBody())) {
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = NetMQTT.getSingleFAQUrl(faqId);
                            // The fallback sends the text FromFaq as args with reqType BOT_CHAT.
                            showURL(url, customData, faqId, "FromFaq", BOT_CHAT);
                        }catch (Exception e)
                        {
                            Log.e("elvaChat", "showSingleFAQ start intent error", e);
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                Log.e("elvaChat","showSingleFAQ hostActivity is null");
            }
            // Returning here keeps the local-body branch below from also running after the URL
            // fallback.
            return;
        }

        String customDataStr = "";
        boolean showMap = false;
        // Display keys are taken out before the size check, so a map holding only display keys
        // becomes empty: no customData extra is sent, yet the flags still reach the intent through
        // putData. For {hideContactCustomer="1"} the intent gets hideContactCustomer=true and no
        // customData.
        Map<String, Boolean> displayMap = cleanConfigData(customData);
        if (customData != null && customData.size() > 0) {
            showMap = true;
            HashMap customDataTemp = ElvaServiceController.getInstance().parseConfigDictionary(customData);

            JSONObject jsonObject = new JSONObject(customDataTemp);
            customDataStr = jsonObject.toString();
        }

        final String customDataStrF = customDataStr;
        if (hostActivity != null) {
            final boolean tempShowMap = showMap;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, WebViewActivity.class);
                        intent.putExtra("showType", SINGLE_FAQ);
                        // The url extra stays empty and the stored FAQ body travels in args,
                        // whereas the fallback path sends a real url with args FromFaq.
                        intent.putExtra("url", "");
                        intent.putExtra("faqId", faqId);
                        intent.putExtra("args", question.getBody());
                        intent.putExtra("reqType", BOT_CHAT);
                        if (tempShowMap) {
                            intent.putExtra("customData", customDataStrF);
                        }
                        putData(displayMap, intent);
                        hostActivity.startActivity(intent);
                    }catch (Exception e)
                    {
                        Log.e("elvaChat", "showSingleFAQ start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            Log.e("elvaChat","showSingleFAQ hostActivity is null");
        }
    }

    /**
     * Opens a web page with no custom data, empty FAQ id and args, and reqType BOT_CHAT.
     */
    public static void showURL(String url) {
        showURL(url, new HashMap(), "", "", BOT_CHAT);
    }

    /**
     * Returns silently when the lifecycle flag is clear and the controller is not initialized.
     * Otherwise builds the chat URL from the controller's stored user id, name, device token and
     * host app version plus ElvaData's language.
     */
    public static void showVIPChat(String appIdWeb, String vipTags) {
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                return;
            }
        }
        String userid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        String username = ElvaServiceController.getInstance().getUserInfo().getUserName();
        String language = ElvaData.getInstance().getUserLanguage();
        String fcmToken = ElvaServiceController.getInstance().getUserInfo().getDeviceToken();
        String appVersion = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion();

        // A null token or tag list becomes "". The user id, name and tags are URL-encoded; the
        // other values are appended as they are. A null String appends the text "null".
        if (fcmToken == null) {
            fcmToken = "";
        }
        if (vipTags == null) {
            vipTags = "";
        }
        String vipDomain = "";
        // An mqttType of 0 or -1 takes the domain from ABKCPMqtt, any other value from NetMQTT; an
        // empty result falls back to a fixed host.
        if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
            vipDomain = ABKCPMqtt.getVipChatDomain();
        } else {
            vipDomain = NetMQTT.getVipChatDomain();
        }
        if (CommonUtils.isEmpty(vipDomain)) {
            vipDomain = "support-desk.example";
        }
        StringBuilder vipSB = new StringBuilder();
        // The same domain fills both the page host and the domain parameter, so the two always
        // match.
        vipSB.append("https://");
        vipSB.append(vipDomain);
        vipSB.append("/elva/IM/elvaM.aspx?k=");
        vipSB.append(appIdWeb);
        vipSB.append("&ssid=");
        vipSB.append(Uri.encode(userid));
        vipSB.append("&t=&r=1498544823796&robot=0&username=");
        vipSB.append(Uri.encode(username));
        vipSB.append("&domain=https://");
        vipSB.append(vipDomain);
        vipSB.append("/elva&isboard=0&boardid=YOUR_BOARD_ID&language=");
        vipSB.append(language);
        vipSB.append("&fcmToken=");
        vipSB.append(fcmToken);
        vipSB.append("&appVersion=");
        vipSB.append(appVersion);
        vipSB.append("&tags=");
        vipSB.append(Uri.encode(vipTags));
        Log.e("ElvaChat", "showVIPChat url is" + vipSB.toString());
        // The URL goes through showURL, so the init check runs a second time and the page opens in
        // WebViewActivity with showType SINGLE_FAQ.
        showURL(vipSB.toString(), new HashMap(), "", "", BOT_CHAT);
    }

    /**
     * Every web page opens here with showType SINGLE_FAQ and the caller's reqType; null faqId or
     * args are sent as empty strings, while url is passed on exactly as given.
     */
    public static void showURL(String url, HashMap customData, String faqId, String args, int reqType) {
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }
        final String url1 = url;
        final String temp_faqId = faqId;
        final String temp_args = args;
        final int temp_reqType = reqType;

        String customDataStr = "";

        boolean showMap = false;
        // Same stripping order as showSingleFAQ: the flags survive as boolean extras even when
        // nothing is left for customData.
        Map<String, Boolean> displayMap = cleanConfigData(customData);
        if(customData != null && customData.size() > 0){
            showMap = true;
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        }

        final String customDataStrF = customDataStr;

        if (hostActivity != null) {
            final boolean tempShowMap = showMap;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, WebViewActivity.class);
                        intent.putExtra("showType", SINGLE_FAQ);
                        intent.putExtra("url", url1);
                        intent.putExtra("faqId", temp_faqId == null ? "" : temp_faqId);
                        intent.putExtra("args", temp_args == null ? "" : temp_args);
                        intent.putExtra("reqType", temp_reqType);
                        if (tempShowMap) {
                            intent.putExtra("customData", customDataStrF);
                        }
                        putData(displayMap, intent);
                        hostActivity.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("ElvaChat", "showURL start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            Log.e("ElvaChat", "showURL hostActivity is null");
        }
    }

    /**
     * Same as showFAQList with the same arguments.
     */
    public static void showFAQs(String userName, String userId, HashMap config) {
        showFAQList(userName, userId, config);
    }

    public static void showFAQList(String userName, String userId) {
        showFAQList(userName, userId, new HashMap());
    }

    /**
     * Opens the FAQ list with the user's name and id as extras; display handling matches showURL.
     */
    public static void showFAQList(String userName, String userId, HashMap customData) {
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }

        final String customDataStrF;
        String customDataStr = "";
        boolean showMap = false;
        Map<String, Boolean> displayMap = cleanConfigData(customData);
        if(customData != null && customData.size() > 0){
            showMap = true;
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        }
        // Clears any SSI flag and URL that an earlier GetSSIStateRequest may have left, before
        // FAQActivity starts.
        ElvaServiceController.getInstance().SSIFlag = false;
        ElvaServiceController.getInstance().SSIUrl = "";
        customDataStrF = customDataStr;
        if (hostActivity != null) {
            final boolean tempShowMap = showMap;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, FAQActivity.class);
                        intent.putExtra("showType", FAQS);
                        intent.putExtra("userName", userName);
                        intent.putExtra("userId", userId);
                        if(tempShowMap){
                            intent.putExtra("customData", customDataStrF);
                        }
                        putData(displayMap, intent);
                        hostActivity.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("ElvaChat", "showFAQList start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            Log.e("ElvaChat","showFAQList hostActivity is null");
        }
    }

    /**
     * Returns true when MainLifecycleCallback.inited is false, which makes each caller check the
     * controller's own initialized flag and stop if it is unset; when inited is true the caller
     * goes on with no further check. With isUnity or isCocos set, CheckTime runs first, before
     * inited is read.
     */
    private static boolean CheckInitState() {
        if (MainLifecycleCallback.isUnity || MainLifecycleCallback.isCocos) {
            MainLifecycleCallback.CheckTime();
        }
        if (!MainLifecycleCallback.inited) {
            return true;
        } else {
            Log.d("Aihelp", "Info:Aihelp Init state normal.");
            return false;
        }
    }

    /**
     * Delegates with an empty map, so customData becomes the serverId-only JSON and the three VIP
     * extras are empty strings.
     */
    public static void showOPList(final String npcName, final String userName, final String uid, final String parseId, String serverId, String showConversationFlag) {
        showOPList(npcName, userName, uid, parseId, serverId, showConversationFlag, new HashMap<String, Object>());
    }

    /**
     * Opens on tab index 0.
     */
    public static void showOPList(final String npcName, final String userName, final String uid, final String parseId, String serverId, String showConversationFlag, HashMap<String, Object> customData) {
        showOPList(npcName, userName, uid, parseId, serverId, showConversationFlag, customData, 0);
    }

    /**
     * gameName is sent under the npcName extra, and defaultTabIndex is forwarded unchanged.
     */
    public static void showOPList(String gameName, String userName, String uid, String parseId, String serverId, String showConversationFlag, HashMap<String, Object> customData, int defaultTabIndex) {
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }

        final String temNpcName = gameName;
        final String tempName = userName;
        final String tempParseId = parseId;
        final String tempUid = uid;
        final String tempServerId = serverId;
        final String tempShowConversationFlag = showConversationFlag;
        final int tempDefaultTabIndex = defaultTabIndex;
        String customDataStr;
        String tempShowVIPChatFlag = "";
        String tempWebAppId = "";
        String tempVipTag = "";
        // Display keys are removed, but showVIPChatFlag, appIdWeb and vipTags are not among them,
        // so they stay in the map passed to parseConfigDictionary as well as being read out below.
        if (customData != null && customData.size() > 0) {
            cleanConfigData(customData);
            // The VIP flag may be given as a String or a Boolean. The other two casts run outside the
            // try, so a non-String value throws ClassCastException to the caller. A missing key
            // gives a null extra.
            tempShowVIPChatFlag = customData.get("showVIPChatFlag") == null ? null : String.valueOf(customData.get("showVIPChatFlag"));
            tempWebAppId = (String) customData.get("appIdWeb");
            tempVipTag = (String) customData.get("vipTags");
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        } else {
            customDataStr = "{\"serverId\":\"" + tempServerId + "\"}";
        }
        final String customDataStrF = customDataStr;
        final String showVIPChatFlagStr = tempShowVIPChatFlag;
        final String webAppIdStr = tempWebAppId;
        final String vipTagStr = tempVipTag;
        if (hostActivity != null) {

            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, OPActivity.class);
                        intent.putExtra("showType", BOT_CHAT);
                        intent.putExtra("defaultTabIndex", tempDefaultTabIndex);
                        intent.putExtra("npcName", temNpcName);
                        intent.putExtra("userName", tempName);
                        intent.putExtra("userId", tempUid);
                        intent.putExtra("serverId", tempServerId);
                        intent.putExtra("showConversationFlag", tempShowConversationFlag);
                        intent.putExtra("parseId", tempParseId);
                        intent.putExtra("customData", customDataStrF);
                        intent.putExtra("showVIPChatFlag", showVIPChatFlagStr);
                        intent.putExtra("webAppId", webAppIdStr);
                        intent.putExtra("vipTags", vipTagStr);
                        hostActivity.startActivity(intent);
                    }catch (Exception e)
                    {
                        Log.e("ElvaChat", "showElvaChatServiceS start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            Log.e("ElvaChat","showElvaChatServiceS hostActivity is null");
        }
    }

    /**
     * Stores the name through the controller's setGameInfo.
     */
    public static void setName(final String game_name) {
        ElvaServiceController.getInstance().setGameInfo(game_name);
    }

    /**
     * Clears the controller's SSIFlag and SSIUrl before asking NetController for the state of the
     * given id, so no value from a previous id remains when the new request starts.
     */
    public static void GetSSIStateRequest(final String faqId) {
        ElvaServiceController.getInstance().SSIFlag = false;
        ElvaServiceController.getInstance().SSIUrl = "";
        NetController.getInstance().getUSIStateRequest(faqId);
    }

    /**
     * The values stored by setUserId and setUserName are the ones showVIPChat later reads into its
     * URL.
     */
    public static void setUserId(final String uid) {
        ElvaServiceController.getInstance().getUserInfo().setUserId(uid);
    }

    public static void setUserName(final String userName) {
        ElvaServiceController.getInstance().getUserInfo().setUserName(userName);
    }

    public static void setServerId(final String serverId) {
        ElvaServiceController.getInstance().getUserInfo().setServerId(serverId);
    }

    public static void setAppId(final String appId) {
        ElvaServiceController.getInstance().setAppId(appId);
    }

    /**
     * Delegates with an empty map, so no customData extra is sent.
     */
    public static void showConversation(final String uid, final String serverId) {
        showConversation(uid, serverId, new HashMap());
    }

    public static void showConversation(String uid, String serverId, HashMap customData) {
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }
        final String tempUid = uid;
        final String tempServerId = serverId;

        final String customDataStrF;
        String customDataStr = "";
        boolean showMap = false;
        // showMap is set before the display keys are stripped, so any non-empty map produces a
        // customData extra, even one whose keys were all display keys; this method does not call
        // putData.
        if (customData != null && customData.size() > 0) {
            showMap = true;
            cleanConfigData(customData);
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        }
        customDataStrF = customDataStr;
        if (hostActivity != null) {
            final boolean tempShowMap = showMap;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, ChatMainActivity.class);
                        intent.putExtra("showType", HUMAN_CHAT);
                        intent.putExtra("userId", tempUid);
                        intent.putExtra("serverId", tempServerId);
                        if (tempShowMap) {
                            intent.putExtra("customData", customDataStrF);
                        }
                        hostActivity.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("ElvaChat", "showConversation start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            Log.e("ElvaChat", "showConversation hostActivity is null");
        }
    }

    /**
     * After the init check, requests the SSI state for the section id, then opens FAQActivity with
     * that id; customData and display flags are handled as in showFAQList.
     */
    public static void showFAQSection(final String sectionPublishId, HashMap customData) {
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }

        final String customDataStrF;
        String customDataStr = "";
        boolean showMap = false;
        GetSSIStateRequest(sectionPublishId);

        final String tempSectionPublishId = sectionPublishId;
        Map<String, Boolean> displayMap = cleanConfigData(customData);
        if (customData != null && customData.size() > 0) {
            showMap = true;
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        }

        customDataStrF = customDataStr;
        if (hostActivity != null) {
            final boolean tempShowMap = showMap;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, FAQActivity.class);
                        intent.putExtra("showType", FAQS);
                        intent.putExtra("sectionPublishId", tempSectionPublishId);
                        if (tempShowMap) {
                            intent.putExtra("customData", customDataStrF);
                        }
                        putData(displayMap, intent);
                        hostActivity.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("elvaChat", "showFAQSection start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.e("elvaChat", "showFAQSection hostActivity is null");
        }
    }

    public static void setSDKLanguage(String language) {
        ElvaServiceController.getInstance().setUserLanguage(language);
    }

    /**
     * Only 1 through 5 is stored; 0, negatives and 6 return with no log and keep the previous
     * value.
     */
    public static void setEvaluateStar(final int star) {
        if (star <= 0 || star > 5) {
            return;
        }
        ElvaServiceController.getInstance().evaluateStar = star;
    }

    public static void setAccelerateDomain(String domain) {
        ElvaServiceController.getInstance().setAccelerateDomain(domain);
    }

    public static void setOnInitializedCallback(OnInitializationCallback callback) {
        ElvaServiceController.getInstance().setOnInitializedCallback(callback);
    }

    /**
     * Both name and id must be non-empty, or it prints an error and stores nothing. A null or
     * empty map gives an empty custom string; otherwise display keys are stripped and
     * parseConfigVIPDictionary builds the string handed to the controller's setVIP.
     */
    public static void setVIP(String userName,String userId,HashMap<String, Object> customData) {
        if(CommonUtils.isEmpty(userName)||CommonUtils.isEmpty(userId)){
            System.out.println("Elva setVIP: Parameter error");
            return;
        }
        String customDataStr = "";
        if(customData != null && customData.size()>0){
            cleanConfigData(customData);
            customDataStr=  ElvaServiceController.getInstance().parseConfigVIPDictionary(customData);
        }
        ElvaServiceController.getInstance().setVIP(userName,userId,customDataStr);
    }

    public static void registerUnityOnInitializedCallback(String gameObject) {
        ElvaServiceController.getInstance().registerUnityOnInitializedCallback(gameObject);
    }

    public static void registerUnityOnMessageArrivedCallback(String gameObject) {
        ElvaServiceController.getInstance().registerUnityOnMessageArrivedCallback(gameObject);
    }

    public static void setUnreadMessageFetchUid(String id) {
        ElvaServiceController.getInstance().setUnreadMessageFetchUid(id);
    }

    /**
     * Opens bot chat with a fixed NPC name and an empty parseId.
     */
    public static void showElva(String playerName, String playerUid, String serverId, String showConversationFlag) {
        showElvaChatService("AIHelp", playerName, playerUid, "", serverId, showConversationFlag);
    }

    public static void showElva(String playerName, String playerUid, String serverId, String showConversationFlag, HashMap<String, Object> customData) {
        showElvaChatService("AIHelp", playerName, playerUid, "",serverId,showConversationFlag,customData);
    }

    /**
     * Uses an empty map, so no customData extra and no display flags are sent.
     */
    public static void showSingleFAQ(String faqId) {
        showSingleFAQ(faqId, new HashMap());
    }

    /**
     * These three overloads fill in a fixed game name and an empty parseId before calling
     * showOPList.
     */
    public static void showElvaOP(String playerName, String playerUid, String serverId, String showConversationFlag) {
        showOPList("AIhelp", playerName, playerUid, "",serverId,showConversationFlag);
    }

    public static void showElvaOP(String playerName, String playerUid, String serverId, String showConversationFlag, HashMap<String, Object> config) {
        showOPList("AIhelp", playerName, playerUid, "", serverId, showConversationFlag, config);
    }
    public static void showElvaOP(String playerName, String playerUid, String serverId, String showConversationFlag, HashMap<String, Object> config, int defaultTabIndex) {
        showOPList("AIhelp", playerName, playerUid, "",serverId,showConversationFlag,config,defaultTabIndex);
    }

    /**
     * An empty or null token clears the stored token without any request, and a token equal to the
     * stored one changes nothing. A new token is stored, and sendFcmTokenRequest runs only when
     * isVIP is true: storing abc over xyz with isVIP false updates the value but sends nothing.
     */
    public static void registerDeviceToken(String deviceToken, boolean isVIP) {
        System.out.println("Elva registerDeviceToken: "+deviceToken);
        if (TextUtils.isEmpty(deviceToken)) {
            ElvaServiceController.getInstance().getUserInfo().setDeviceToken("");
        } else {
            String old_deviceToken = ElvaServiceController.getInstance().getUserInfo().getDeviceToken();
            if (!deviceToken.equals(old_deviceToken)) {
                System.out.println("Elva registerDeviceToken is new");
                ElvaServiceController.getInstance().getUserInfo().setDeviceToken(deviceToken);
                if(isVIP){
                    ElvaServiceController.getInstance().sendFcmTokenRequest();
                }
            }
        }
    }

    /**
     * Reads the host Activity's launching intent. Only extras containing the key elva count, and
     * body wins over title. The result is compared with the last stored message and returned only
     * when it differs, so a second call on the same intent returns an empty string. With no host
     * Activity it returns an empty string and stores nothing.
     */
    public static String getNotificationMessage() {
        String message = "";
        if (hostActivity != null) {
            Intent intent = hostActivity.getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("elva")) {
                    if (extras.containsKey("body")) {
                        message = extras.getString("body");
                    } else if (extras.containsKey("title")) {
                        message = extras.getString("title");
                    }
                } else {
                    Log.e("elvaChat", "no elva in intent extras");
                }
            } else {
                Log.e("elvaChat", "getNotificationMessage no intent extras");
            }
            String oldmsg = ElvaServiceController.getInstance().getUserInfo().getnotificationMessage();
            // A changed message, even an empty one, replaces the stored one: with hi stored and no
            // elva extra, the empty string is stored and returned.
            if (!message.equals(oldmsg)) {
                ElvaServiceController.getInstance().getUserInfo().setNotificationMessage(message);
                Log.e("elvaChat", "new msg is:" + message);
            } else {
                message = "";
            }
        } else {
            Log.e("elva", "hostActivity is null!!!, please init elvaChatService First!");
        }
        return message;
    }

    /**
     * A non-null activity replaces the SDK-wide host, so later show calls use it too. The store
     * app link is tried first, then the web page; if no Activity resolves either, nothing opens
     * and nothing is logged.
     */
    public static void showStoreReview(Activity activity) {
        if (activity != null) {
            ELvaChatServiceSdk.hostActivity = activity;
        }
        if (hostActivity != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("elva start store review!!!");
                    final String appPackageName = hostActivity.getPackageName(); // getPackageName() from Context or Activity object
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    if (intent.resolveActivity(hostActivity.getPackageManager()) != null) {
                        hostActivity.startActivity(intent);
                    } else {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        if (intent.resolveActivity(hostActivity.getPackageManager()) != null) {
                            hostActivity.startActivity(intent);
                        }
                    }
                }
            });
        }
        else
        {
            Log.e("elvaChat","ElvaChatServiceSdk init init_hostActivity is null");
        }
    }

    public static void showFAQSection(String sectionPublishId) {
        showFAQSection(sectionPublishId, new HashMap());
    }

    /**
     * Sets the controller's useDeviceId flag; nothing here ever clears it.
     */
    public static void setUseDevice() {
        ElvaServiceController.getInstance().useDeviceId = true;
    }

    public static void handlePushNotification(HashMap elvData) {

    }
    public static void showFAQs(String userName, String userId){
        showFAQList(userName, userId);
    }
    public static void setOpenLog(boolean isOpen){

    }
    /**
     * Unlike init, stores the argument unconditionally, so null clears the host and later show
     * calls only log an error.
     */
    public static void setHostActivity(Activity activity) {
        ELvaChatServiceSdk.hostActivity = activity;
    }

    /**
     * Same as showFAQList(config).
     */
    public static void showFAQs(HashMap config){
        showFAQList(config);
    }
    public static void showFAQList() {
        showFAQList(new HashMap());
    }

    public static void showFAQs(){ showFAQList();}

    /**
     * Opens the FAQ list without user extras; otherwise it matches the three-argument version,
     * including clearing the SSI state.
     */
    public static void showFAQList(HashMap customData){
        if (CheckInitState()) {
            if (!ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
                Log.e("Elva", "Error:Elva Service Init Not Complete.");
                return;
            }
        }
        final String customDataStrF;
        String customDataStr = "";
        boolean showMap = false;
        Map<String, Boolean> displayMap = cleanConfigData(customData);
        if(customData != null && customData.size() > 0){
            showMap = true;
            customData = ElvaServiceController.getInstance().parseConfigDictionary(customData);
            JSONObject jsonObject = new JSONObject(customData);
            customDataStr = jsonObject.toString();
        }
        ElvaServiceController.getInstance().SSIFlag = false;
        ElvaServiceController.getInstance().SSIUrl = "";
        customDataStrF = customDataStr;
        if (hostActivity != null) {
            final boolean tempShowMap = showMap;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, FAQActivity.class);
                        intent.putExtra("showType", FAQS);
                        if(tempShowMap){
                            intent.putExtra("customData", customDataStrF);
                        }
                        putData(displayMap, intent);
                        hostActivity.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("ElvaChat", "showFAQList start intent error", e);
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            Log.e("ElvaChat","showFAQList hostActivity is null");
        }
    }
}
