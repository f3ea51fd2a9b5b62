/*
 * Picks the chat client from ABKCPMqttHelper.mqttType and connects it as either a human or a bot
 * session.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

/**
 * Opens the chat connection for a chat screen on the client mqttType selects: showType 3 logs in
 * to an agent, anything else to the bot.
 */
public class RunTask implements Runnable {
	private int showType;

	public RunTask(int showType) {
		this.showType = showType;
	}

	@Override
	public void run() {
		boolean isHuman = showType == ELvaChatServiceSdk.HUMAN_CHAT;
		// 0 and -1 both select ABKCPMqtt and every other value selects NetMQTT; SendMsgTask makes
		// the same choice.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			ABKCPMqtt.getInstance().connect(isHuman);
		} else {
			NetMQTT.getInstance().connect(isHuman);
		}
	}
}
