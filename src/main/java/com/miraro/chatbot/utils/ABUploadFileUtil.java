/*
 * Sends one picture file to the server and reports the result to the chat screens. uploadFile
 * drives the flow: it sets the file's path to 0 percent and lets post stream the bytes while
 * raising that value. It then drops the path entry, and when a URL comes back it records 100 under
 * that URL and passes the URL to whichever chat activity and fragment are open. Progress lives in
 * one static map shared by every upload and polled by key.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Uploads a picture to the init reply's upload URL as multipart form data and hands the URL the
 * server answers to the open chat screens, which send it as an image message. Progress is kept in
 * percent under the file's path and, once known, its URL.
 */
public class ABUploadFileUtil {
	private static final String BOUNDARY = "----ElvaUploadBoundary";
	/**
	 * A concurrent map lets the uploading thread write while other threads read. It rejects null
	 * keys, which is why the getter and clearUploadFile check for null first.
	 */
	private static final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();

	public static void uploadFile(File file) {
		String key = file.getPath();
		progress.put(key, 0);
		String imgUrl = post(file, key);
		// The path entry is removed on success and failure alike, so polling the path afterwards
		// reads 0.
		progress.remove(key);
		if (CommonUtils.isEmpty(imgUrl)) {
			return;
		}
		// This 100 entry stays until clearUploadFile is called with the URL.
		progress.put(imgUrl, 100);
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		// When both screens are open, both get the URL; when neither is open, nothing is notified.
		if (activity != null) {
			activity.getUploadResult(imgUrl);
		}
		if (fragment != null) {
			fragment.getUploadResult(imgUrl);
		}
	}

	public static int getFileProcess(String key) {
		// An unknown or null key reads as 0 instead of throwing.
		Integer value = key == null ? null : progress.get(key);
		return value == null ? 0 : value;
	}

	public static void clearUploadFile(String key) {
		if (key != null) {
			progress.remove(key);
		}
	}

	/**
	 * Posts the file as the "file" part and returns the reply's "url", or "" on any failure.
	 */
	private static String post(File file, String key) {
		// The transport type decides which client holds the upload address: 0 and -1 use
		// ABKCPMqtt, any other value uses NetMQTT. When no address is known, nothing is sent.
		String uploadUrl = (ABKCPMqttHelper.mqttType == 0 || ABKCPMqttHelper.mqttType == -1)
				? ABKCPMqtt.getUploadUrl() : NetMQTT.getUploadUrl();
		if (CommonUtils.isEmpty(uploadUrl)) {
			return "";
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// A single part is written, its headers separated by CRLF and ended by a blank line;
			// the content type is always image/jpeg.
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
			InputStream in = new FileInputStream(file);
			// The total is at least 1, so an empty file cannot cause a division by zero.
			long total = Math.max(1, file.length());
			long sent = 0;
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				sent += n;
				// Progress stops at 99 while bytes are written, leaving 100 for a confirmed reply.
				// A 20000-byte file reads 40 after the first 8192 bytes (8192*99/20000 is 40.55)
				// and 99 at the end. The product is computed as a long, so large files do not
				// overflow.
				progress.put(key, (int) (sent * 99 / total));
			}
			in.close();
			// The closing boundary carries a trailing "--" that ends the body; the output is
			// closed before the response code is read.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			if (conn.getResponseCode() != 200) {
				return "";
			}
			// optString gives "" when the reply has no url, which uploadFile treats as failure; a
			// body that is not JSON throws and also gives "".
			return new JSONObject(HttpURLData.readAll(conn.getInputStream())).optString("url");
		} catch (Exception e) {
			Log.o().out1("Elva upload failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
