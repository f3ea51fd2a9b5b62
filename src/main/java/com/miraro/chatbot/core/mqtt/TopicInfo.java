package com.miraro.chatbot.core.mqtt;

/**
 * Builds topic strings for one app and user from a prefix shared by all instances. Because the
 * topics are computed on each call, setTopic also changes the topics of instances that already
 * exist.
 */
public class TopicInfo {
	private static String topic = "topic";
	private String appid;
	private String gameUid;

	public static void setTopic(String topic) {
		TopicInfo.topic = topic;
	}

	public TopicInfo(String gameUid, String appid) {
		this.appid = appid;
		this.gameUid = gameUid;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getClientNormalTopic() {
		return topic + "/" + appid + "/" + gameUid;
	}

	public String getClientSubTopic() {
		// Example: with prefix "topic", appid "A" and uid "U", this gives "elva/topic/A/U/#".
		return "elva/" + getClientNormalTopic() + "/#";
	}
}
