/*
 * Collects stateless helpers for the chat UI: string checks and MD5 hashing, filtering and
 * ordering FAQ lists, building ChatMsg rows from string maps, turning message lists into the JSON
 * arrays sent at logout, and highlighting a search keyword in plain text or HTML. Apart from
 * isShowConversation, which reads the service controller's user info, no method touches shared
 * state. The list helpers return new lists and leave their input unchanged.
 */
package com.miraro.chatbot.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.EvaluationInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	/**
	 * True for null and "". The literal "null" is a value like any other here.
	 */
	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * Null-safe: two nulls are equal, but null and "" are not.
	 */
	public static boolean isSame(String a, String b) {
		return TextUtils.equals(a, b);
	}

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes; null is digested as "".
	 */
	public static String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest((str == null ? "" : str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff lifts the signed byte into 0..255 so each byte prints as two digits,
				// e.g. -1 becomes "ff"; Locale.US keeps the digits ASCII.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so this "" fallback is not
			// expected in practice.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The contact button may show when the chat was opened with showConversationFlag "1".
	 */
	public static boolean isShowConversation() {
		// Any other flag value, null included, gives false.
		return "1".equals(ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag());
	}

	/**
	 * Stops the flashing of the contact button.
	 */
	public static void stopFlick(View view) {
		if (view != null) {
			// Cancels whatever animation is attached to the view; a null view is ignored.
			view.clearAnimation();
		}
	}

	/**
	 * Keeps the first of each faq id, in order.
	 */
	public static List<Faq> removeDuplicate(List<Faq> list) {
		// Equality comes from Faq's equals and hashCode; the LinkedHashSet keeps first-seen order,
		// so [a, b, a] gives [a, b].
		return new ArrayList<Faq>(new LinkedHashSet<Faq>(list));
	}

	public static List<Faq> showTopThreeInfo(List<Faq> list) {
		// subList is a view of the input, so it is copied. A list shorter than three is copied
		// whole, and an empty list gives an empty list.
		return new ArrayList<Faq>(list.subList(0, Math.min(3, list.size())));
	}

	/**
	 * Newest first by last update time; a missing or non-numeric time sorts last.
	 */
	public static List<Faq> byTimesOrderList(List<Faq> list) {
		List<Faq> sorted = new ArrayList<Faq>(list);
		Collections.sort(sorted, new Comparator<Faq>() {
			@Override
			public int compare(Faq a, Faq b) {
				// The arguments are swapped to sort in descending order, so times "300", "x",
				// "100" come out as 300, 100, x. The sort is stable, so equal times keep their
				// input order.
				return Long.compare(time(b), time(a));
			}
		});
		return sorted;
	}

	private static long time(Faq faq) {
		try {
			return Long.parseLong(faq.getLastUpdateTime());
		} catch (Exception e) {
			// Long.MIN_VALUE is below every parsed time, which pushes unparsable entries to the
			// end.
			return Long.MIN_VALUE;
		}
	}

	/**
	 * One chat row from the map a reply or the user built. direction 1 is an incoming bot or agent
	 * message, 0 the user's own.
	 */
	public static ChatMsg getBotChatNewMsg(String name, String headPic, Map<String, String> contentMap, int direction) {
		ChatMsg msg = new ChatMsg();
		msg.setName(name);
		msg.setPic(headPic);
		msg.setDirect(direction);
		// Absent keys leave the text fields null, while the numeric fields go through toInt and
		// default to 0.
		msg.setContents(contentMap.get("msg"));
		msg.setDateStamp(contentMap.get("timeStamp"));
		msg.setMsgId(contentMap.get("msgId"));
		msg.setImgFlag(toInt(contentMap.get("imgFlag")));
		msg.setCommentStatus(toInt(contentMap.get("commentStatus")));
		msg.setQuestion(contentMap.get("question"));
		// Only the exact string "1" turns these flags on.
		msg.setIsPushFormChat("1".equals(contentMap.get("pushFormChat")));
		msg.setIsDefaultAnswer("1".equals(contentMap.get("isDefaultAnswer")));
		// Each link, action or tag block is filled only when its main key is non-empty; otherwise
		// those fields keep a new ChatMsg's values. For example, {msg: "Hi", imgFlag: "1"} gives
		// text "Hi", imgFlag 1, commentStatus 0 and no link fields set.
		if (!isEmpty(contentMap.get("urlContent"))) {
			msg.setUrlFlag(1);
			msg.setUrlTitle(contentMap.get("urlTitle"));
			msg.setUrlContent(contentMap.get("urlContent"));
		}
		if (!isEmpty(contentMap.get("url2Content"))) {
			msg.setUrl2Flag(1);
			msg.setUrl2Title(contentMap.get("url2Title"));
			msg.setUrl2Content(contentMap.get("url2Content"));
			msg.setUrl2Type(contentMap.get("url2Type"));
			msg.setUrl2Id(contentMap.get("url2Id"));
		}
		if (!isEmpty(contentMap.get("actionStr"))) {
			msg.setActionFlag(1);
			msg.setActionStr(contentMap.get("actionStr"));
			msg.setReplyStr(contentMap.get("replyStr"));
		}
		if (!isEmpty(contentMap.get("tagName"))) {
			msg.setTagName(contentMap.get("tagName"));
			msg.setTagId(toInt(contentMap.get("tagId")));
		}
		return msg;
	}

	/**
	 * As getBotChatNewMsg; an incoming message also keeps its sender as the agent's name.
	 */
	public static ChatMsg getConversationChatNewMsg(String name, String headPic, Map<String, String> contentMap, int direction) {
		ChatMsg msg = getBotChatNewMsg(name, headPic, contentMap, direction);
		if (direction == 1) {
			// Outgoing messages leave gmName as a new ChatMsg has it.
			msg.setGmName(name);
		}
		return msg;
	}

	private static int toInt(String value) {
		try {
			// parseInt throws on null, on blanks and on padded text such as " 2", and all of these
			// map to 0.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The chat history sent with the logout: [{direct, name, msg, timeStamp}].
	 */
	public static JSONArray list2JsonArray(List<ChatMsg> list) {
		JSONArray array = new JSONArray();
		for (ChatMsg msg : list) {
			try {
				// JSONObject.put drops a key whose value is null, so a message without a name has
				// no name entry; a failing message is skipped rather than the whole array.
				JSONObject json = new JSONObject();
				json.put("direct", msg.getDirect());
				json.put("name", msg.getName());
				json.put("msg", msg.getContents());
				json.put("timeStamp", msg.getDateStamp());
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * The tags of the messages that carry one, as [{name, id}].
	 */
	public static JSONArray list2JsonArrayTags(List<ChatMsg> list) {
		JSONArray array = new JSONArray();
		for (ChatMsg msg : list) {
			// Untagged messages add nothing, and a repeated tag appears once for each message that
			// carries it.
			if (isEmpty(msg.getTagName())) {
				continue;
			}
			try {
				JSONObject json = new JSONObject();
				json.put("name", msg.getTagName());
				json.put("id", msg.getTagId());
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * The checked rating options as [{id, msg}].
	 */
	public static JSONArray map2JsonArray(HashMap<String, EvaluationInfo.EvaluationDetail> map) {
		JSONArray array = new JSONArray();
		// Only the values are used, in HashMap iteration order, which is unspecified; the keys are
		// ignored.
		for (EvaluationInfo.EvaluationDetail detail : map.values()) {
			try {
				JSONObject json = new JSONObject();
				json.put("id", detail.getId());
				json.put("msg", detail.getMsg());
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * The title with every match of the keyword, ignoring case, in blue.
	 */
	public static SpannableString matcherSearchText(String title, String keyword) {
		SpannableString s = new SpannableString(title);
		if (isEmpty(keyword)) {
			return s;
		}
		// Pattern.quote makes the keyword literal, so "a.b" does not match "axb"; each match gets
		// its own span.
		Matcher m = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(title);
		while (m.find()) {
			s.setSpan(new ForegroundColorSpan(Color.BLUE), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	/**
	 * The HTML with every match of the keyword outside tags wrapped in a highlight; an empty
	 * keyword leaves it unchanged.
	 */
	public static String matcheratchSearchWebText(String html, String keyword) {
		if (isEmpty(keyword) || html == null) {
			return html;
		}
		// The negative lookahead skips a match that is followed by '>' before any '<', meaning one
		// inside a tag: in <a title="cat">cat</a> only the second cat is wrapped. $1 keeps the
		// text's own case.
		Pattern p = Pattern.compile("(?i)(" + Pattern.quote(keyword) + ")(?![^<]*>)");
		return p.matcher(html).replaceAll("<span style=\"color:#2960d9\">$1</span>");
	}

	/**
	 * Appends k=v pairs joined with '&' to base as they are; null values are written as "null".
	 */
	public static String addString(String base, Map<String, String> params) {
		// No separator is added between base and the first pair, so base must already end in "?"
		// or "&". For example, "u?" with a=1 and b=2 gives "u?a=1&b=2" in map order, and an empty
		// map returns base unchanged.
		StringBuilder sb = new StringBuilder(base);
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			first = false;
		}
		return sb.toString();
	}
}
