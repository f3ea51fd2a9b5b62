/*
 * Posts the app id, the given id and the user's language as form fields, and on a non-empty reply
 * stores its url and flag on the controller for other code to read.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks whether an FAQ or section has a self-service page; the reply {flag, url} sets the
 * controller's SSIFlag and SSIUrl.
 */
public class GetUSIStateTask implements Runnable {
	private String id;

	public GetUSIStateTask(String id) {
		this.id = id;
	}

	@Override
	public void run() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
			map.put("id", id);
			map.put("l", ElvaData.getInstance().getUserLanguage());
			HttpURLData httpURLData = new HttpURLData(HttpURLData.apiUrl("/elva/api/GetUSIState"));
			httpURLData.sendPostHttpRequest(map);
			String response = httpURLData.getResponseData();
			// An empty reply leaves SSIUrl and SSIFlag as they were.
			if (!CommonUtils.isEmpty(response)) {
				JSONObject json = new JSONObject(response);
				// Missing keys read as an empty url and false.
				ElvaServiceController.getInstance().SSIUrl = json.optString("url");
				ElvaServiceController.getInstance().SSIFlag = json.optBoolean("flag");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
