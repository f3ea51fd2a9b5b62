/*
 * Sends analytics log entries over HTTP. setGameInfo copies selected device fields from a
 * DeviceUtils-style JSON profile into a static map. Each send merges that map with user, app and
 * SDK values from ElvaServiceController, ElvaData and Constants, then HttpURLData posts the
 * result. The URL comes from whichever MQTT client ABKCPMqttHelper.mqttType selects, with a fixed
 * fallback when that URL is empty. Device fields appear in a log only after setGameInfo has run;
 * before that they are simply absent.
 */
package com.miraro.chatbot.utils;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * logMapGameInfo is shared static state: setGameInfo writes it, and getLogCommonData copies it
 * into every outgoing log.
 */
public class SendLogUtil {
    // 游戏信息
    private static Map<String, String> logMapGameInfo = new HashMap<>();

    /**
     * Expects JSON shaped like the DeviceUtils output. getString throws on a missing key, so
     * fields are copied in order until the first missing one. Network_Type, which the default
     * profile lacks, is stored as "" instead. Values from earlier calls are never cleared.
     */
    public static void setGameInfo(String gameInfo) {
        try {
            JSONObject info = new JSONObject(gameInfo);
            JSONObject hardwareInfo = info.getJSONObject("HARDWARE");
            JSONObject otherInfo = info.getJSONObject("OTHER");

            // 初始化log游戏信息相关字段
            logMapGameInfo.put("country_code",  otherInfo.getString("Country_Code"));
            logMapGameInfo.put("device_model",  hardwareInfo.getString("Device_Model"));
            logMapGameInfo.put("network_type", otherInfo.optString("Network_Type"));
            logMapGameInfo.put("os_version", otherInfo.getString("OS_Version"));
            logMapGameInfo.put("year_class",  otherInfo.getString("yearClass"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the log URL from NetMQTT when mqttType is neither 0 nor -1, and from ABKCPMqtt
     * otherwise. An empty result is replaced by a fixed endpoint.
     */
    private static HttpURLData initHttpURLData() {
        String url;

        if (ABKCPMqttHelper.mqttType != 0 && ABKCPMqttHelper.mqttType != -1) {
            url = NetMQTT.getLogUrl();
        } else {
            url = ABKCPMqtt.getLogUrl();
        }

        if (CommonUtils.isEmpty(url)) {
            url = "https://logs.example/api/point";
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new HttpURLData(url);
    }

    // 发送log
    private static void sendLog(Map<String, String> logMap) {
        if (logMap == null) {
            return;
        }

        // With no URL data, the event is dropped silently.
        HttpURLData httpMqttPoolPost = initHttpURLData();
        if (httpMqttPoolPost == null) {
            return;
        }

        // Exceptions from adding the common fields or from the request are printed, not rethrown
        // to callers.
        try {
            // 设置Log通用字段value
            logMap = getLogCommonData(logMap);
            // 发送log请求
            httpMqttPoolPost.sendLogRequest(logMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取log通用字段数据
    private static Map<String, String> getLogCommonData(Map<String, String> logMap) {
        // Mutates and returns the caller's map. Game info is copied first and the common fields
        // are added after it, so a common key overwrites an event key of the same name; for
        // example, an event's "language" would be replaced.
        logMap.putAll(logMapGameInfo);

        ElvaServiceController elvaController = ElvaServiceController.getInstance();
        logMap.put("appId", elvaController.getManufacturerInfo().getAppId());
        logMap.put("platform", "android");
        logMap.put("sdk_version", Constants.SDK_VERSION);
        logMap.put("language", ElvaData.getInstance().getUserLanguage());
        logMap.put("deviceid", elvaController.getDeviceInfo().getDeviceId());
        logMap.put("parseRegisterId", elvaController.getUserInfo().getParseId());
        logMap.put("server_id", elvaController.getUserInfo().getServerId());
        logMap.put("user_id", elvaController.getUserInfo().getUserId());
        logMap.put("application_version", elvaController.getManufacturerInfo().getHostAppVersion());

        return logMap;
    }

    // 发送FAQ log
    public static void sendFaqLog(String idStr, String typeStr) {
        // FAQ events carry the item id, a fixed type1 of "4" and the caller's type2. sendOpLog
        // below builds the same map with type1 "13".
        Map<String, String> logMap = new HashMap<>();
        logMap.put("id", idStr);
        logMap.put("type1", "4");
        logMap.put("type2", typeStr);

        sendLog(logMap);
    }

    public static void sendOpLog(String idStr, String typeStr) {
        Map<String, String> logMap = new HashMap<>();
        logMap.put("id", idStr);
        logMap.put("type1", "13");
        logMap.put("type2", typeStr);

        sendLog(logMap);
    }
}
