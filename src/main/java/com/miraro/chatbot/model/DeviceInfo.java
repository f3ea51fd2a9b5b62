/*
 * A holder for the two device identifiers the SDK sends.
 */
package com.miraro.chatbot.model;

/**
 * The device id (a UUID kept by ElvaData) and the advertising id, which a worker thread fills in.
 */
public class DeviceInfo {
	private String deviceId;
	/**
	 * Volatile so the value written by the worker is seen by readers on other threads; null until
	 * then.
	 */
	private volatile String advertiseId;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAdvertiseId() {
		return advertiseId;
	}

	public void setAdvertiseId(String advertiseId) {
		this.advertiseId = advertiseId;
	}
}
