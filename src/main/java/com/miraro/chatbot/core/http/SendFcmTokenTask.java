/*
 * Posts the player's push token as a JSON body built from the controller's app, user and device
 * info, and writes the reply to the SDK log.
 */
package com.miraro.chatbot.core.http;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import org.json.JSONObject;

/**
 * Registers the VIP player's push token; the reply is only logged.
 */
public class SendFcmTokenTask implements Runnable {

	@Override
	public void run() {
		try {
			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
			JSONObject json = new JSONObject();
			json.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
			json.put("uid", userInfo.getUserId());
			json.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			// A null token leaves the token key out, since JSONObject.put with a null value
			// removes the name.
			json.put("token", userInfo.getDeviceToken());
			json.put("platform", "android");
			HttpURLData httpURLData = new HttpURLData(HttpURLData.apiUrl("/elva/api/fcmtoken"));
			httpURLData.sendPostHttpRequestJson(json);
			Log.o().out1("Elva SendFcmTokenTask result:" + httpURLData.getResponseData());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
