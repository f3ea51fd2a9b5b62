/*
 * ABKCPMqtt writes 0 on each connect attempt and 1 on fallback.
 */
package com.miraro.chatbot.mqtt;

/**
 * Which chat client is active: 0 or -1 the KCP client (-1 while a chat screen is opening), any
 * other value the TCP client.
 */
public class ABKCPMqttHelper {
	public static volatile int mqttType = -1;
}
