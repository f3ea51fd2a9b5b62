/*
 * Fetches the FAQ list from the server, stores it in the local FAQ store and records its key, with
 * at most one fallback to English. run builds a form request from the app id, user language,
 * current FAQ key and SDK version. process picks the endpoint and posts the request, and
 * parseResponseData decides the outcome. A false result, from an empty reply or a save that stored
 * nothing, triggers a second request in English unless the language alias already is "en". The
 * shared controller flag hasSaveFaq is cleared while a save runs and set true when the task ends,
 * even after an exception.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load service data
 */
public class SendFaqTask implements Runnable {
	/**
	 * Holds the user's language, then its alias before the English check.
	 */
	private String language;

	@Override
	public void run() {
		try {
			Map<String, String> dataMap = this.getInitReqData();
			boolean hasData = this.process(dataMap);
			// True means either that the server reported no refresh or that the save stored data.
			if (hasData) {
				return;
			}

			// The alias decides whether an English retry is needed. The retry sends the key of
			// what the store holds now.
			this.language = ABMobileUtil.getLanguageAlias(this.language);
			if (!this.language.toLowerCase().equals("en")) {
				dataMap.put("l", "en");
				dataMap.put("faqkey", ElvaData.getInstance().getFaqDbKey());
				this.process(dataMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Set in finally, so the flag is raised whether the task returns early, retries or
			// fails.
			ElvaServiceController.getInstance().hasSaveFaq = true;
		}
	}

	private Map<String, String> getInitReqData() {
		ElvaData elvaData = ElvaData.getInstance();
		this.language = elvaData.getUserLanguage();
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
		dataMap.put("l", this.language);
		dataMap.put("faqkey", elvaData.getFaqDbKey());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		return dataMap;
	}

	private boolean process(Map<String, String> dataMap) throws Exception {
		String urlStr;
		// Type 0 or -1 reads the URL from ABKCPMqtt, any other type from NetMQTT; an empty URL
		// falls back to the built-in address.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			urlStr = ABKCPMqtt.getFaqDataUrl(); // 获取信息的URL
		} else {
			urlStr = NetMQTT.getFaqDataUrl();
		}
		if (CommonUtils.isEmpty(urlStr)) {
			urlStr = "https://service.example/elva/api/faqs";
		}
		HttpURLData httpURLData = new HttpURLData(urlStr);
		httpURLData.sendPostHttpRequest(dataMap);
		String responseStr = httpURLData.getResponseData();
		return this.parseResponseData(responseStr); // 解析返回的信息
	}

	private boolean parseResponseData(String responseStr) throws Exception {
		boolean hasData = false;

		// An empty reply returns false, which leads run to the English retry.
		if (!CommonUtils.isEmpty(responseStr)) {
			JSONObject resultObj = new JSONObject(responseStr);
			if (resultObj.has("msgs")) {
				JSONArray msgs = resultObj.optJSONArray("msgs");
				if (msgs.length() > 0) {
					// An empty array is not stored, but it is still logged.
					ABMqttUtil.setMsgbot(msgs.toString());
				}
				Log.o().out1("Elva SendFaqTask msgs：" + msgs.toString());
			}
			// An "isrefresh" of "0" returns true without touching the store; a missing key throws
			// and ends the task through run's catch.
			if (CommonUtils.isSame("0", resultObj.getString("isrefresh"))) {
				return true;
			}
			JSONArray jsonArray = resultObj.getJSONArray("faqlist");
			if (jsonArray != null) {
				// Cleared before the save, so the flag reads false while data is written.
				ElvaServiceController.getInstance().hasSaveFaq = false;
				ElvaDbData elvaDbData = new ElvaDbData();
				hasData = elvaDbData.saveAllData(jsonArray);
				ElvaData elvaData = ElvaData.getInstance();
				// This stored key is what the English retry sends as "faqkey".
				elvaData.setFaqDbKey(resultObj.getString("faqkey"));

				String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
				// The language comes from the user info, not from the request map.
				ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE, language);
			}
		}
		return hasData;
	}

}
