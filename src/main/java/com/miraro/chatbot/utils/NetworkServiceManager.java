/*
 * Answers whether the device has a working network by asking the context's ConnectivityManager on
 * every call. No state is kept between calls.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkServiceManager {
	private Context context;

	public NetworkServiceManager(Context context) {
		this.context = context;
	}

	/**
	 * True while a network is connected. Without the permission to read the network state it
	 * counts as connected, so the chat is not torn down.
	 */
	public boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network gives null and so false; a network that exists but is still
			// connecting also gives false.
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			e.printStackTrace();
			return true;
		}
	}
}
