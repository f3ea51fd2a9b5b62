/*
 * Routes SDK messages: e is a static pass-through to the Android log with a tag, and out1 prints
 * through the single shared instance that o() returns.
 */
package com.miraro.chatbot.utils;

/**
 * The SDK's debug output: error lines go to the Android log, out1 lines to standard output.
 */
public class Log {
	private static final Log instance = new Log();

	public static Log o() {
		return instance;
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public void out1(String msg) {
		System.out.println(msg);
	}
}
