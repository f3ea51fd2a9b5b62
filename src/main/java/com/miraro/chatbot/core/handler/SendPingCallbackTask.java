/*
 * Reports a finished ping's summary as JSON. The constructor loads user info into the PingObj. run
 * copies the server name, the min/avg/max/mdev times and the loss into a JSON object, and process
 * stamps it with the current time, caches it in ElvaData under the host, and then posts it.
 * Nothing is sent or cached when no upload URL is configured.
 */
package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.PingObj;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import org.json.JSONObject;

public class SendPingCallbackTask implements Runnable {
	private PingObj pingObj;

	public SendPingCallbackTask(PingObj pingObj) {
		this.pingObj = pingObj;
		// Runs on the thread that creates the task, before run.
		this.pingObj.GetUserInfo();
	}

	@Override
	public void run() {
		Log.o().out1("Elva SendPingCallbackTask begin");
		try {
			if (this.pingObj != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("servername", this.pingObj.hostip);
				jsonObject.put("pingmax", this.pingObj.maxtime);
				jsonObject.put("pingmin", this.pingObj.mintime);
				jsonObject.put("pingavg", this.pingObj.avgtime);
				jsonObject.put("pingmdev", this.pingObj.mdevtime);
				jsonObject.put("loss", this.pingObj.packet_loss_rate);
				Log.o().out1("Elva SendPingCallbackTask run begin process.");
				this.process(jsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void process(JSONObject jsonObject) throws Exception {
		String urlStr;
		// Type 0 or -1 uses ABKCPMqtt, any other type NetMQTT; there is no built-in fallback.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			urlStr = ABKCPMqtt.getUploadpingCallbackUrl(); // 获取信息的URL
		} else {
			urlStr = NetMQTT.getUploadpingCallbackUrl();
		}
		if (CommonUtils.isEmpty(urlStr)) {
			return;
		}
		HttpURLData httpURLData = new HttpURLData(urlStr);
		jsonObject.put("timetick", System.currentTimeMillis());
		// Cached before the post, so the value is kept even if the upload fails.
		ElvaData.getInstance().setPingValue(this.pingObj.hostip, jsonObject.toString());
		httpURLData.sendPostHttpRequestJson(jsonObject);
		String responseStr = httpURLData.getResponseData();
		// The reply is only logged.
		if (!CommonUtils.isEmpty(responseStr)) {
			Log.o().out1("Elva SendPingCallbackTask responseStr:" + responseStr);
		}
	}
}
