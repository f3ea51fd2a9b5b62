/*
 * Sends one blocking POST, form-encoded or JSON, to the URL given at construction, and keeps the
 * body of a 2xx reply for getResponseData. sendPostHttpRequest and sendLogRequest build their body
 * with formBody, and sendPostHttpRequestJson serialises its object. Both paths meet in post, which
 * opens the connection, writes the body, checks the status and reads the reply through readAll.
 * apiUrl builds addresses on the host of whichever MQTT client is active. Call a send method
 * before getResponseData; until then it returns the empty string.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * One blocking HTTP request. Any failure, a non-2xx status included, leaves the response empty
 * instead of throwing, so callers can try the next host.
 */
public class HttpURLData {
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so a stalled host costs at
	 * most about 15 seconds in each phase.
	 */
	private static final int TIMEOUT = 15000;

	private String url;
	private String responseData = "";

	public HttpURLData(String url) {
		this.url = url;
	}

	/**
	 * Posts the fields form-encoded; a null value is sent as an empty field.
	 */
	public void sendPostHttpRequest(Map<String, String> params) {
		post(formBody(params), "application/x-www-form-urlencoded; charset=UTF-8");
	}

	public void sendPostHttpRequestJson(JSONObject json) {
		// A null object still sends a valid, empty JSON object.
		post(json == null ? "{}" : json.toString(), "application/json; charset=UTF-8");
	}

	/**
	 * Posts event log fields, form-encoded like sendPostHttpRequest.
	 */
	public void sendLogRequest(Map<String, String> params) {
		sendPostHttpRequest(params);
	}

	/**
	 * https://&lt;apiDomain&gt;&lt;path&gt; on the active client's API host, "cs30.net" before
	 * init sets one.
	 */
	public static String apiUrl(String path) {
		// Types 0 and -1 both read ABKCPMqtt's domain; every other type reads NetMQTT's.
		String domain = (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1)
				? ABKCPMqtt.getApiDomain() : NetMQTT.getApiDomain();
		return "https://" + (CommonUtils.isEmpty(domain) ? "cs30.net" : domain) + path;
	}

	public String getResponseData() {
		return responseData;
	}

	static String formBody(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes before every pair but the first, in the map's iteration
				// order, so {a=1, b="x y"} becomes a=1&b=x+y.
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private void post(String body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Writing the body and closing the stream come before getResponseCode, which then
			// waits for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Only a 2xx body is read; for any other status just the code is logged and the body
			// is left unread.
			if (code >= 200 && code < 300) {
				responseData = readAll(conn.getInputStream());
			} else {
				Log.o().out1("Elva HttpURLData " + url + " status " + code);
			}
		} catch (Exception e) {
			Log.o().out1("Elva HttpURLData " + url + " failed: " + e);
			// The response is reset here, so a request that throws never leaves an earlier reply
			// readable.
			responseData = "";
		} finally {
			if (conn != null) {
				// The connection is released whether the request succeeded, threw or got an error
				// status.
				conn.disconnect();
			}
		}
	}

	static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole stream is buffered first and decoded as UTF-8 in one go, so a multi-byte
		// character split across reads stays intact.
		ABDownloadUtil.copy(in, bytes);
		return bytes.toString("UTF-8");
	}
}
