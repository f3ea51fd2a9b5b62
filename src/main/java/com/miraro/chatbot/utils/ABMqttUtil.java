/*
 * Builds the chat client's MQTT connection settings and the login command map it sends. It also
 * turns incoming publishes into a command map and routes pushed chat, form and human-handoff
 * messages to whichever chat screens (activity, fragment or both) are open. Static state links
 * calls: setMsgbot stores the local welcome messages, which setLocalWelcomeText replays through
 * CBLoginCommand and records in the useLocalWelcomeText flag. A publish carrying an errorCode
 * makes the parsers return null; the KCP path also drops to TCP (mqttType 1) and reconnects.
 * checkDisConnect uses that same mqttType to pick which client's state to read.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.VipChatResponse;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.MQTT;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABMqttUtil {

    /**
     * Raw JSON-array text of the local welcome messages, set by setMsgbot and read only by
     * makeLoginMessage; empty means no local welcome.
     */
    private static String msgbot = "";
    public static boolean isProxyReq = false;
    private static boolean useLocalWelcomeText;

    /**
     * The will message is sent on clientNormalTopic + "/logout" if the connection drops uncleanly
     * (MQTT last-will). An empty IP or port 0 falls back to fixed defaults. Any port other than
     * 1883 switches to TLS. The client id joins both ids, e.g. appId "42" and gameUid "u1" give
     * "android_42_u1". Connect and reconnect attempts are each capped at 5.
     */
    public static MQTT getCreateMqtt(TopicInfo topicInfo, String appId, String gameUid) throws Exception {
        MQTT mqtt = new MQTT();

        String willTopic = topicInfo.getClientNormalTopic() + "/logout";
        mqtt.setWillTopic(willTopic);
        mqtt.setWillMessage("{'type':3}");

        String mIp = NetMQTT.getIP();
        if (CommonUtils.isEmpty(mIp)) {
            mIp = "203.0.113.10";
        }

        int mPort = NetMQTT.getPort();
        if (mPort == 0) {
            mPort = 1883;
        }
        // Passing null key and trust managers to init makes SSLContext use the platform defaults,
        // so the server certificate is checked against the system trust store.
        if (mPort != 1883) {
            // 使用系统默认的证书校验
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, null, new SecureRandom());
            mqtt.setSslContext(ssl);
            mqtt.setHost("ssl://" + mIp + ":" + mPort);
            Log.e("Elva", "mqtt.mIp:" + mIp + "  mqtt.Host:" + mPort);
        } else {
            mqtt.setHost(mIp, mPort);
            Log.e("Elva", "mqtt.mIp:" + mIp + "  mqtt.Host:" + mPort);
        }
        Log.o().out1("Elva connect to host: " + mqtt.getHost());

        mqtt.setUserName(appId);
        // The password is derived from appId alone, so the user name and password always go
        // together.
        mqtt.setPassword(CommonUtils.md5(appId));
        String clientId = "android_" + appId + "_" + gameUid;
        mqtt.setClientId(clientId);
        mqtt.setConnectAttemptsMax(5);
        mqtt.setReconnectAttemptsMax(5);
        return mqtt;
    }

    /**
     * 本地欢迎语处理
     *
     * @param vipChat true转人工，false非转人工
     * @throws Exception
     */
    public static void setLocalWelcomeText(boolean vipChat, boolean isReconnected) throws Exception {
        boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
        if (!isAnotherWelcomeText && !vipChat) {//不使用动态欢迎语，并且非转人工，使用本地欢迎语返回
            String message = makeLoginMessage();
            if (!CommonUtils.isEmpty(message) && !isReconnected) {
                Map<String, Object> loginCommand = new HashMap<String, Object>();
                loginCommand.put("type", 1);
                CBLoginCommand command = new CBLoginCommand(loginCommand);
                ResponseData responseData = new ResponseData(new JSONObject(message));
                command.handleResponse(responseData);
                setUseLocalWelcomeText(true);
            } else if (isReconnected) {
                setUseLocalWelcomeText(true);
            } else {
                setUseLocalWelcomeText(false);
            }
        }
    }

    /**
     * Wraps the stored array as {"re_type":1,"msgs":[...],"chat_private":"{}"}; an empty msgbot
     * gives "".
     */
    private static String makeLoginMessage() {
        JSONArray ja = null;
        JSONObject json = new JSONObject();
        String msgbot = ABMqttUtil.getMsgbot();

        if (CommonUtils.isEmpty(msgbot)){
            return "";
        }
        try {
            // If msgbot is not a JSON array, the result is "", as for an empty msgbot.
            ja = new JSONArray(msgbot);
            json.put("re_type", 1);
            json.put("msgs", ja);
            json.put("chat_private", "{}");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        String jsonStr = json.toString();
        Log.o().out1(ABKCPMqttHelper.mqttType + "_Elva MQTT.makeLoginMessage() json=" + jsonStr);
        return jsonStr;
    }

    /**
     * 账户输入
     *
     * @param vipChat 是否转人工
     */
    public static Map<String, Object> getLoginCommand(boolean vipChat) {
        Activity activity = ChatServiceActivity.getCurrentActivity();
        if (null != activity) {
            String uidStr = ElvaServiceController.getInstance().getUserInfo().getUserId();
            if (uidStr == null || uidStr.equals("")) {
                uidStr = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
            }
            Map<String, Object> loginCommand = new HashMap<String, Object>();
            if (ElvaServiceController.getInstance().useDeviceId) {
                loginCommand.put("useDeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            }
            String appKey = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
            String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
            loginCommand.put("gameId", appId);
            loginCommand.put("gameUid", uidStr);
            StringBuilder hashString = new StringBuilder();
            // One timestamp feeds both securityCode (md5 of time + appKey) and cmdBaseTime, so the
            // two fields always match. A second currentTimeMillis call would break that pairing.
            Long nowTime = System.currentTimeMillis();
            hashString.append(Long.toString(nowTime)).append(appKey);
            String paramStr = CommonUtils.md5(hashString.toString());
            loginCommand.put("securityCode", paramStr);
            loginCommand.put("userPlayerName", ElvaServiceController.getInstance().getUserInfo().getUserName());
            loginCommand.put("cmdBaseTime", Long.toString(nowTime));
            loginCommand.put("appId", appId);
            loginCommand.put("userDisplayName", ElvaServiceController.getInstance().getUserInfo().getUserName());

            // gameInfo prefers the live phone info. If it is null or serialises to an empty
            // string, the default info is used instead. If that is also null or empty, the whole
            // command is null rather than sent without gameInfo.
            JSONObject j = DeviceUtils.getPhoneInfo(activity);
            if (j != null) {
                String s = j.toString();
                if (!CommonUtils.isEmpty(s)) {
                    loginCommand.put("gameInfo", j);
                } else {
                    j = DeviceUtils.getPhoneDefaultInfo();
                    if (j == null) {
                        return null;
                    }
                    s = j.toString();
                    if (CommonUtils.isEmpty(s)) {
                        return null;
                    }
                    loginCommand.put("gameInfo", j);
                }
            } else {
                j = DeviceUtils.getPhoneDefaultInfo();
                if (j == null) {
                    return null;
                }
                String s = j.toString();
                if (CommonUtils.isEmpty(s)) {
                    return null;
                }
                loginCommand.put("gameInfo", j);
            }

            if (vipChat) {
                loginCommand.put("type", 2);
            } else {
                loginCommand.put("type", 1);
            }

            return loginCommand;
        }
        return null;
    }

    /**
     * The command is the last topic segment, e.g. "client/abc/login" gives "login". Blank data
     * gives a map holding only "cmd". Data that is not a JSON object gives null. Any errorCode
     * logs out of KCP, marks it disconnected, sets mqttType to 1 (TCP) and requests a new
     * connection before returning null.
     */
    public static Map<String, Object> getKcpMqttPublishResult(String topic, String data) {
        String[] topicArr = topic.split("/");
        String command = topicArr[topicArr.length - 1];

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("cmd", command);
        if (data.trim().length() > 0) {
            ResponseData params;
            try {
                params = new ResponseData(new JSONObject(data));
                if (params.containsKey("errorCode")) {
                    String errorCode = params.getUtfString("errorCode");
                    Log.o().out1("Elva getKcpMqttPublishResult onPublish Listener has errorCode " + errorCode);
                    ABKCPMqtt.getInstance().logout();
                    ABKCPMqtt.connected = false;
                    ABKCPMqttHelper.mqttType = 1;//改为TCP进行连接
                    ABKCPMqtt.getInstance().sendNetMqttConnReq();
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            ResponseData rData = params;
            result.put("params", rData);
        }
        return result;
    }

    /**
     * Same parsing as the KCP variant, but the payload bytes are decoded with the platform default
     * charset. Any errorCode makes the result null. Only "EE0000EE" also logs out the NetMQTT
     * client; it does not switch transports.
     */
    public static Map<String, Object> getMqttPublishResult(UTF8Buffer topic, Buffer buffer) {
        String topicStr = topic.toString();
        String[] topicArr = topicStr.split("/");
        String command = topicArr[topicArr.length - 1];
        String message = new String(buffer.toByteArray());

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("cmd", command);
        if (message.trim().length() > 0) {
            ResponseData params;
            try {
                params = new ResponseData(new JSONObject(message));
                if (params.containsKey("errorCode")) {
                    String errorCode = params.getUtfString("errorCode");
                    Log.o().out1("Elva Mqtt onPublish Listener has errorCode " + errorCode);
                    if (errorCode.equals("EE0000EE")) {
                        NetMQTT.getInstance().logout();
                    }
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            ResponseData rData = params;
            result.put("params", rData);

        }
        return result;
    }

    /**
     * 机器人转人工返回
     */
    public static void responsePushOverflagChat(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData params) {
        if (params.containsKey("storeReview")) {
            System.out.println("Elva PushOverflagChat storeReview:" + params.getUtfString("storeReview"));
            String storeReview = params.getUtfString("storeReview");
            if (storeReview.equals("yes")) {
                ElvaServiceController.getInstance().setStoreReviewFlag(true);
            } else {
                ElvaServiceController.getInstance().setStoreReviewFlag(false);
            }
        }
        if (null != chatActivity) {
            if (!chatActivity.getisShowConversation()) {
                ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                chatActivity.refreshConversationFlag(3);
            }
            chatActivity.refreshConversationEvaluation();
        }
        if (null != chatFragment) {
            if (!chatFragment.getisShowConversation()) {
                ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                chatFragment.refreshConversationFlag(3);
            }
            chatFragment.refreshConversationEvaluation();
        }
    }

    /**
     * 表单推送提交消息
     */
    public static void responsePushFormChat(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData params) {
        if (params.containsKey("msg")) {
            ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "8";
            if (null != chatActivity) {
                if (!chatActivity.getisShowConversation()) {
                    ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                    chatActivity.refreshConversationFlag(3);
                }
                List<Map<String, String>> mapList = VipChatResponse.getVipChatImageList(
                        params.getUtfString("msg"), Long.parseLong(params.getUtfString("time")));
                for (Map<String, String> map : mapList) {
                    chatActivity.refreshConversationListFromClient(1, map);
                    map.put("question", map.get("msg"));
                    map.put("timeStamp", map.get("timeStamp"));
                    map.put("pushFormChat", "1");
                    chatActivity.refreshMsgListFromClient(map);
                }
            }
            if (null != chatFragment) {
                if (!chatFragment.getisShowConversation()) {
                    ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                    chatFragment.refreshConversationFlag(3);
                }
                List<Map<String, String>> mapList = VipChatResponse.getVipChatImageList(
                        params.getUtfString("msg"), Long.parseLong(params.getUtfString("time")));
                for (Map<String, String> map : mapList) {
                    chatFragment.refreshConversationListFromClient(1, map);
                    map.put("question", map.get("msg"));
                    map.put("timeStamp", map.get("timeStamp"));
                    map.put("pushFormChat", "1");
                    chatFragment.refreshMsgListFromClient(map);
                }
            }
        }
    }

    /**
     * 收到GM消息
     */
    public static void responsePushChat(ChatMainActivity chatActivity, ChatMainFragment chatFragment, ResponseData params) {
        if (params.containsKey("msg")) {
            if (null != chatActivity) {
                Map<String, String> contentMap = new HashMap<String, String>();
                contentMap.put("msg", params.getUtfString("msg"));

                if (VipChatResponse.isImageUrl(contentMap.get("msg"))) {
                    contentMap.put("imgFlag", "1");
                }
                if (params.containsKey("nickname")) {
                    contentMap.put("nickname", params.getUtfString("nickname"));
                }
                if (chatActivity.getisShowConversation()) {
                    if (params.containsKey("time")) {
                        Long time = params.getLong("time");
                        if (time != null) {
                            ElvaData.getInstance().setGMChatTimeStamp(time.toString());
                        }
                    }
                } else {
                    ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                    chatActivity.refreshConversationFlag(3);
                }
                // 显示到会话列表
                chatActivity.refreshConversationListFromServr(contentMap);
            }
            if (null != chatFragment) {
                Map<String, String> contentMap = new HashMap<String, String>();
                contentMap.put("msg", params.getUtfString("msg"));

                if (VipChatResponse.isImageUrl(contentMap.get("msg"))) {
                    contentMap.put("imgFlag", "1");
                }
                if (params.containsKey("nickname")) {
                    contentMap.put("nickname", params.getUtfString("nickname"));
                }
                if (chatFragment.getisShowConversation()) {
                    if (params.containsKey("time")) {
                        Long time = params.getLong("time");
                        if (time != null) {
                            ElvaData.getInstance().setGMChatTimeStamp(time.toString());
                        }
                    }
                } else {
                    ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                    chatFragment.refreshConversationFlag(3);
                }
                // 显示到会话列表
                chatFragment.refreshConversationListFromServr(contentMap);
            }
        }
    }

    /**
     * 表单提交
     */
    public static void setUrlFormData(String url) {
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
        try {
            if (!CommonUtils.isEmpty(url)) {
                String urlTemp = URLDecoder.decode(url, "UTF-8");
                String resultKey = "robotresult";
                String sourceKey = "source=aihelp";
                if (urlTemp.contains(resultKey) && urlTemp.contains(sourceKey)) {
                    int strIndex = urlTemp.indexOf(resultKey);
                    // "robotresult" is 11 characters, so +12 also skips the one character after
                    // it; e.g. "...robotresult=abc" yields "abc". Only the first occurrence
                    // counts, and everything after it, including later parameters, becomes the
                    // result.
                    int previewIndex = strIndex + 12;
                    String result = urlTemp.substring(previewIndex, urlTemp.length());
                    List<Map<String, String>> mapList = VipChatResponse.getVipChatImageList(result, System.currentTimeMillis());
                    for (Map<String, String> map : mapList) {
                        map.put("question", map.get("msg"));
                        map.put("timeStamp", map.get("timeStamp"));
                        map.put("pushFormChat", "1");
                        ABLogoutCommentTypeUtil.logoutCommentType_url_submit = "8";
                        if (chatActivity != null) {
                            chatActivity.refreshMsgListFromClient(map);
                        }
                        if (chatFragment != null) {
                            chatFragment.refreshMsgListFromClient(map);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断网络状态
     *
     * @return true 可以连接到服务器; false 无法连接到服务器
     */
    public static boolean checkDisConnect(Context mContext) {
        String e_type = "";
        if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
            e_type = ABKCPMqtt.getInstance().getE_type();
        } else {
            e_type = NetMQTT.getInstance().getE_type();
        }
        if (e_type.equalsIgnoreCase("disconnect")) {
            Context ct = mContext.getApplicationContext();
            Toast.makeText(ct, ct.getString(ResUtils.getId(ct, "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public static boolean isUseLocalWelcomeText() {
        return useLocalWelcomeText;
    }

    public static void setUseLocalWelcomeText(boolean useLocalWelcomeText) {
        ABMqttUtil.useLocalWelcomeText = useLocalWelcomeText;
    }

    private static String getMsgbot() {
        return msgbot;
    }

    public static void setMsgbot(String msgbot) {
        ABMqttUtil.msgbot = msgbot;
    }
}
