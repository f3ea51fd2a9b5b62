/*
 * Loads the form FAQ list with the same request-and-retry flow as the plain FAQ loader. It sends
 * the form FAQ key, writes through ElvaDbDataForm, updates the form key and tracks completion in
 * hasSaveFaqForm. A reply whose "isrefresh" is "0" counts as success without saving. An empty
 * reply, or a save that stores nothing, leads run to one retry in English when the language alias
 * is not "en". No messages and no language preference are saved from the reply.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbDataForm;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.ABMobileUtil;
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
public class SendFaqTaskForm implements Runnable {
	/**
	 * Holds the user's language, then its alias after a failed first request.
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

			this.language = ABMobileUtil.getLanguageAlias(this.language);
			if (!this.language.toLowerCase().equals("en")) {
				// Only the language changes; the map still carries the form key read in
				// getInitReqData.
				dataMap.put("l", "en");
				this.process(dataMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Raised in finally, so the flag ends true after success, retry or exception.
			ElvaServiceController.getInstance().hasSaveFaqForm = true;
		}
	}

	private Map<String, String> getInitReqData() {
		ElvaData elvaData = ElvaData.getInstance();
		this.language = elvaData.getUserLanguage();
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
		dataMap.put("l", this.language);
		dataMap.put("faqkey", elvaData.getFaqDbKeyForm());
		dataMap.put("sdkVersion", Constants.SDK_VERSION);
		return dataMap;
	}

	private boolean process(Map<String, String> dataMap) throws Exception {
		String urlStr;
		// Type 0 or -1 uses the ABKCPMqtt form URL, any other type the NetMQTT one; an empty value
		// falls back to the built-in address.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			urlStr = ABKCPMqtt.getFaqDataUrlForm(); // 获取信息的URL
		} else {
			urlStr = NetMQTT.getFaqDataUrlForm();
		}

		if (CommonUtils.isEmpty(urlStr)) {
			urlStr = "https://service.example/elva/api/faqs2";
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
			// A missing "isrefresh" or "faqlist" throws, and run catches it.
			if (CommonUtils.isSame("0", resultObj.getString("isrefresh"))) {
				return true;
			}
			JSONArray jsonArray = resultObj.getJSONArray("faqlist");
			if (jsonArray != null) {
				// Held false while ElvaDbDataForm writes the list.
				ElvaServiceController.getInstance().hasSaveFaqForm = false;
				ElvaDbDataForm elvaDbData = new ElvaDbDataForm();
				hasData = elvaDbData.saveAllData(jsonArray);
				ElvaData elvaData = ElvaData.getInstance();
				elvaData.setFaqDbKeyForm(resultObj.getString("faqkey"));
			}
		}

		return hasData;
	}

}
