/*
 * Turns a map of command params into JSON text for the caller.
 */
package com.miraro.chatbot.utils;

import java.util.Map;

import org.json.JSONObject;

public class ABJsonUtil {
	/**
	 * The command params as JSON text; nested JSONObject and JSONArray values stay nested. A null
	 * map gives "{}".
	 */
	public static String getGameInfoJson(Map<String, Object> params) {
		if (params == null) {
			return "{}";
		}
		return new JSONObject(params).toString();
	}
}
