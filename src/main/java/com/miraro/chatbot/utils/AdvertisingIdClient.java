/*
 * Stand-in for Google's advertising id client. The served Play services library needs AndroidX,
 * which cannot sit beside the support library this SDK is built on, so no advertising id is read:
 * the call always fails, and the caller leaves the id unset, as it does on a device without Play
 * services.
 */
package com.miraro.chatbot.utils;

import android.content.Context;

public class AdvertisingIdClient {

	/**
	 * Holds an id that has been read; the constructor is package-private, so only code in this
	 * package can make one.
	 */
	public static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Always throws, whatever the context, so callers must handle the exception path; no AdInfo is
	 * ever returned.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		throw new IllegalStateException("Google Play services advertising id is not available");
	}
}
