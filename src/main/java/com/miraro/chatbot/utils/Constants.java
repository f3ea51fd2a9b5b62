/*
 * Holds the SDK's version string as a single compile-time constant.
 */
package com.miraro.chatbot.utils;

public class Constants {
	/**
	 * Sent as sdkVersion, SDK_Version and sdk_version, and appended to URLs unencoded, so it holds
	 * only URL-safe characters.
	 */
	public static final String SDK_VERSION = "1.0.0";
}
