/*
 * Wraps an org.json JSONObject behind getters that never throw. Each getter first checks the key
 * with containsKey, returning null when the key is absent or its value cannot be read as the
 * requested type; getJsonArray returns an empty list instead. Nested objects and array elements
 * are wrapped in new ResponseData instances, so callers can walk a whole reply this way.
 */
package com.miraro.chatbot.core.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {
	private JSONObject jsonObject;

	public ResponseData(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public boolean containsKey(String keyName) {
		// Any exception, including one from a null wrapped object, yields false.
		try {
			return jsonObject.has(keyName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getUtfString(String keyName) {
		if (!containsKey(keyName)) {
			return null;
		}
		try {
			return jsonObject.getString(keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Integer getInt(String keyName) {
		// A present key whose value can't be read as an int also gives null, after the exception
		// is printed.
		if (!containsKey(keyName)) {
			return null;
		}
		try {
			return jsonObject.getInt(keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Long getLong(String keyName) {
		if (!containsKey(keyName)) {
			return null;
		}
		try {
			return jsonObject.getLong(keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ResponseData getJsonObject(String keyName) {
		if (!containsKey(keyName)) {
			return null;
		}
		try {
			JSONObject jsonObject = this.jsonObject.getJSONObject(keyName);
			return new ResponseData(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The returned list is never null.
	 */
	public List<ResponseData> getJsonArray(String keyName) {
		List<ResponseData> datas = new ArrayList<ResponseData>();
		if (!containsKey(keyName)) {
			return datas;
		}
		try {
			// If one element is not a JSON object, the exception ends the loop; elements read
			// before it are kept, so [{...}, 5] gives a one-item list.
			JSONArray jsonArray = this.jsonObject.getJSONArray(keyName);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					datas.add(new ResponseData(jsonArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datas;
	}

	/**
	 * The wrapped JSON text.
	 */
	@Override
	public String toString() {
		// Gives "null" when no object is wrapped.
		return String.valueOf(jsonObject);
	}
}
