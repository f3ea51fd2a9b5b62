/*
 * Hands a command to whichever chat client mqttType selects, the same choice RunTask makes, first
 * into its send list and then onto the wire.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.net.AbstractMsgCommand;

/**
 * Sends one command on the active client. It is registered for its reply before it is published,
 * so a fast reply finds it.
 */
public class SendMsgTask implements Runnable {
	private AbstractMsgCommand command;

	public SendMsgTask(AbstractMsgCommand command) {
		this.command = command;
	}

	@Override
	public void run() {
		// 0 and -1 select ABKCPMqtt; every other value selects NetMQTT.
		if (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1) {
			ABKCPMqtt.getInstance().addToSendList(command);
			ABKCPMqtt.getInstance().sendToServer(command);
		} else {
			NetMQTT.getInstance().addToSendList(command);
			NetMQTT.getInstance().sendToServer(command);
		}
	}
}
