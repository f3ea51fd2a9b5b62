/*
 * Posts the app id, the Unity fetch uid and the stored agent chat timestamp as form fields, and
 * raises the Unity message-arrived notice when the reply counts at least one message.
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
 * Asks how many agent messages the Unity player has not seen since the last one shown; with any,
 * the host's message-arrived callback is told.
 */
public class SendFetchMsgTask implements Runnable {

	@Override
	public void run() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
			map.put("uid", ElvaServiceController.unityUnreadMessageFetchUid);
			map.put("time", ElvaData.getInstance().getGMChatTimeStamp());
			HttpURLData httpURLData = new HttpURLData(HttpURLData.apiUrl("/elva/api/unreadmsg"));
			httpURLData.sendPostHttpRequest(map);
			String response = httpURLData.getResponseData();
			// A missing count reads as 0, so only a positive count notifies; bad JSON is caught
			// below and ignored.
			if (!CommonUtils.isEmpty(response) && new JSONObject(response).optInt("count") > 0) {
				ElvaServiceController.getInstance().sendMessageArrivedUnityMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
