/*
 * Sends the daily-active report as form fields built from the controller's app, device and user
 * info. run uses the API host and the regular time key, while SendDauStatNewProxyTask reuses send
 * with its own address and key.
 */
package com.miraro.chatbot.core.http;

import android.content.Context;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Reports the device as active, each time the init reply's period comes round, and records when
 * it last did.
 */
public class SendDauStatTask extends TimerTask {
	private Context context;

	public SendDauStatTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		send(HttpURLData.apiUrl("/elva/api/dau"), ABSharePreferenceUtil.AB_INIT_DAU_TIME);
	}

	/**
	 * Posts {appId, deviceid, uid, sdkVersion, time} and stores the time under prefKey once the
	 * server answered.
	 */
	static void send(String url, String prefKey) {
		// One timestamp serves as both the posted time field and the stored value, so the stored
		// time is exactly the one the server received.
		long now = System.currentTimeMillis();
		Map<String, String> map = new HashMap<String, String>();
		map.put("appId", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
		map.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
		map.put("uid", ElvaServiceController.getInstance().getUserInfo().getUserId());
		map.put("sdkVersion", Constants.SDK_VERSION);
		map.put("time", String.valueOf(now));
		HttpURLData httpURLData = new HttpURLData(url);
		httpURLData.sendPostHttpRequest(map);
		// An empty reply leaves the stored time unchanged, so a failed report does not count as
		// sent.
		if (!httpURLData.getResponseData().isEmpty()) {
			ABSharePreferenceUtil.saveLong(prefKey, now);
		}
	}
}
