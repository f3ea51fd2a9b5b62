/*
 * Loads the YY FAQ list, stores it through ElvaYYDbData, and keeps its key and the user's language
 * for later requests. run posts the app id, language, YY FAQ key and SDK version. If
 * parseResponseData returns false and the language alias is not "en", run posts again in English
 * with the key as it stands after the first reply. An "isrefresh" of "0" returns true and leaves
 * the store alone. hasSaveFaqYY is set false while a list is saved and true when run ends by any
 * path.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load service data
 */
public class SendFaqYYTask implements Runnable {
	/**
	 * Holds the user's language, then its alias once the first request has failed.
	 */
	private String language;

	@Override
	public void run() {
		try {
			Map<String, String> dataMap = this.getInitReqData();
			boolean hasData = this.process(dataMap);
			if (hasData) {
				return;
			}

			// The alias is compared to "en". The retry sends the key of what the store holds now.
			this.language = ABMobileUtil.getLanguageAlias(this.language);
			if (!this.language.toLowerCase().equals("en")) {
				dataMap.put("l", "en");
				dataMap.put("faqkey", ElvaData.getInstance().getFaqYYDbKey());
				this.process(dataMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Set in finally, so the flag is raised after success, retry or exception.
			ElvaServiceController.getInstance().hasSaveFaqYY = true;
		}
	}

	private Map<String, String> getInitReqData() {
		ElvaData elvaData = ElvaData.getInstance();
		this.language = elvaData.getUserLanguage();
		ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("appid", manufacturerInfo.getAppId());
		dataMap.put("l", this.language);
		dataMap.put("faqkey", elvaData.getFaqYYDbKey());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		return dataMap;
	}

	private boolean process(Map<String, String> dataMap) throws Exception {
		String urlStr;
		// Type 0 or -1 uses ABKCPMqtt, any other type NetMQTT; an empty result falls back to the
		// built-in address.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			urlStr = ABKCPMqtt.getFaqYYDataUrl(); // 获取信息的URL
		} else {
			urlStr = NetMQTT.getFaqYYDataUrl();
		}
		if (CommonUtils.isEmpty(urlStr)) {
			urlStr = "https://service.example/elva/api/faqs1";
		}
		HttpURLData httpURLData = new HttpURLData(urlStr);
		httpURLData.sendPostHttpRequest(dataMap);
		String responseStr = httpURLData.getResponseData();
		return this.parseResponseData(responseStr); // 解析返回的信息
	}

	private boolean parseResponseData(String responseStr) throws Exception {
		boolean hasData = false;
		// An empty reply returns false and so triggers the English retry.
		if (!CommonUtils.isEmpty(responseStr)) {
			JSONObject resultObj = new JSONObject(responseStr);
			if (CommonUtils.isSame("0", resultObj.getString("isrefresh"))) {
				return true;
			}
			JSONArray jsonArray = resultObj.getJSONArray("faqlist");
			if (jsonArray != null) {
				// Held false while the list is written.
				ElvaServiceController.getInstance().hasSaveFaqYY = false;
				ElvaYYDbData elvaDbData = new ElvaYYDbData();
				hasData = elvaDbData.saveAllData(jsonArray);
				ElvaData elvaData = ElvaData.getInstance();
				// This key replaces the one just sent, so a retry and later runs send it.
				elvaData.setFaqYYDbKey(resultObj.getString("faqkey"));

				String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
				// The language comes from the user info, not from the request map, and is saved
				// under the FAQOP key.
				ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQOP_LANGUAGE, language);
			}else{
				// 数据清空
				ElvaYYDbData elvaDbData = new ElvaYYDbData();
				// A null list empties the YY store instead of saving anything.
				elvaDbData.clearData();
			}
		}

		return hasData;
	}

}
