/*
 * One case-insensitive pattern, an http or https link ending in a picture extension and optionally
 * followed by a query, serves both to test a whole message and to cut a message into rows.
 */
package com.miraro.chatbot.net.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a message into its text and the picture links in it, one chat row each.
 */
public class VipChatResponse {
	private static final Pattern IMAGE_URL = Pattern.compile(
			"https?://\\S+?\\.(?:png|jpe?g|gif|bmp|webp)(?:\\?\\S*)?", Pattern.CASE_INSENSITIVE);

	public static boolean isImageUrl(String msg) {
		return msg != null && IMAGE_URL.matcher(msg.trim()).matches();
	}

	/**
	 * Rows in order, each {msg, timeStamp} and imgFlag "1" for a picture. Example: "see
	 * https://a/b.png ok" gives "see", the picture and "ok".
	 */
	public static List<Map<String, String>> getVipChatImageList(String msg, long time) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (msg == null) {
			return list;
		}
		Matcher m = IMAGE_URL.matcher(msg);
		int last = 0;
		while (m.find()) {
			addText(list, msg.substring(last, m.start()), time);
			Map<String, String> image = row(m.group(), time);
			image.put("imgFlag", "1");
			list.add(image);
			last = m.end();
		}
		addText(list, msg.substring(last), time);
		return list;
	}

	private static void addText(List<Map<String, String>> list, String text, long time) {
		if (text.trim().length() > 0) {
			list.add(row(text.trim(), time));
		}
	}

	private static Map<String, String> row(String msg, long time) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("msg", msg);
		map.put("timeStamp", String.valueOf(time));
		return map;
	}
}
