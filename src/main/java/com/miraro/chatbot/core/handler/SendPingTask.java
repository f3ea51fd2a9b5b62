/*
 * Uploads the full ping record as form fields. The constructor loads user info into the PingObj.
 * run copies client addresses, timings, ping output and errors, loss rate, carrier and Wi-Fi
 * details, host, app id, user id and device id into a map, and process posts it. Nothing is
 * uploaded when the URL for the current MQTT type is empty, and the reply is only logged.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.PingObj;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class SendPingTask implements Runnable {
	private PingObj pingObj;

	public SendPingTask(PingObj pingObj) {
		this.pingObj = pingObj;
		// Runs on the creating thread, so the user fields are set before run reads them.
		this.pingObj.GetUserInfo();
	}

	@Override
	public void run() {
		Log.o().out1("Elva SendPingTask begin");
		try {
			if (this.pingObj != null) {
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("clientip", this.pingObj.clientip);
				dataMap.put("clientip1", this.pingObj.clientip1);
				dataMap.put("avgtime", this.pingObj.avgtime);
				dataMap.put("maxtime", this.pingObj.maxtime);
				dataMap.put("mdevtime", this.pingObj.mdevtime);
				dataMap.put("mintime", this.pingObj.mintime);
				dataMap.put("pingresult", this.pingObj.pingresult);
				dataMap.put("pingresult_errors", this.pingObj.pingresult_errors);

				// Holds the text PingTask parsed before "%", such as "0".
				dataMap.put("packet_loss_rate", this.pingObj.packet_loss_rate);

				dataMap.put("mnc", this.pingObj.mnc);
				dataMap.put("mnc_name", this.pingObj.mnc_name);
				dataMap.put("networktype", this.pingObj.networktype);

				dataMap.put("hostip", this.pingObj.hostip);

				dataMap.put("wifi", this.pingObj.wifi);
				dataMap.put("wifi_name", this.pingObj.wifi_name);
				dataMap.put("wifi_gateway_mac", this.pingObj.wifi_gateway_mac);

				dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
				dataMap.put("uid", this.pingObj.uid);
				dataMap.put("deviceid", this.pingObj.deviceid);
				Log.o().out1("Elva SendPingTask run begin process.");
				this.process(dataMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void process(Map<String, String> dataMap) {
		String urlStr;
		// Type 0 or -1 reads the URL from ABKCPMqtt, any other type from NetMQTT.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			urlStr = ABKCPMqtt.getUploadpingUrl(); // 获取信息的URL
		} else {
			urlStr = NetMQTT.getUploadpingUrl();
		}
		if (CommonUtils.isEmpty(urlStr)) {
			// There is no fallback address, so the record is dropped.
			return;
		}
		HttpURLData httpURLData = new HttpURLData(urlStr);
		httpURLData.sendPostHttpRequest(dataMap);
		String responseStr = httpURLData.getResponseData();
		if (!CommonUtils.isEmpty(responseStr)) {
			Log.o().out1("Elva SendPingTask responseStr:" + responseStr);
		}
	}
}
