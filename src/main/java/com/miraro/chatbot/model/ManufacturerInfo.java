/*
 * Plain holder of the host app's identity and paths, filled through setters and read by the chat
 * code. ABKCPMqtt uses appId for its MQTT login and FAQ links, and ABAimlJsonUtil saves CDN files
 * under downloadFilePath.
 */
package com.miraro.chatbot.model;

/**
 * The host app and the customer account the SDK runs for. gameName stays null until setName is
 * called, so screens fall back to the host app's label.
 */
public class ManufacturerInfo {
	/**
	 * Used as part of the MQTT client id, as the username, as the source of the MD5 password, and
	 * as the appid parameter of FAQ URLs.
	 */
	private String appId;
	private String appKey;
	private String domain;
	private String hostAppName;
	private String hostAppVersion;
	private String hostPackageName;
	/**
	 * ABAimlJsonUtil appends "aiml/" or "json/" straight onto this value, so it has to end with a
	 * path separator.
	 */
	private String downloadFilePath;
	private String gameName;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getHostAppName() {
		return hostAppName;
	}

	public void setHostAppName(String hostAppName) {
		this.hostAppName = hostAppName;
	}

	public String getHostAppVersion() {
		return hostAppVersion;
	}

	public void setHostAppVersion(String hostAppVersion) {
		this.hostAppVersion = hostAppVersion;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}

	public String getDownloadFilePath() {
		return downloadFilePath;
	}

	public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
}
