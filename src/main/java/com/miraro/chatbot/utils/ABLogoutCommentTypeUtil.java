/*
 * Builds the comma-separated activity code sent when a bot chat ends, from three public flags set
 * during the chat plus the rating of each message.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.model.ChatMsg;

import java.util.ArrayList;

/**
 * What the user did in a bot chat, sent with the logout: "7" once a link was opened, "8" once a
 * form came back, and the star value; "0" means not done.
 */
public class ABLogoutCommentTypeUtil {
	/**
	 * These fields are volatile, so a flag written on one thread is seen by the next read on
	 * another thread.
	 */
	public static volatile String logoutCommentType_star = "0";
	public static volatile String logoutCommentType_url_click = "0";
	public static volatile String logoutCommentType_url_submit = "0";

	/**
	 * The flags that are set, then the rating of each rated answer ("2" liked, "3" disliked),
	 * joined with commas; "0" when nothing happened. Example: a link opened and one answer liked
	 * gives "7,2".
	 */
	public static String getLogoutCommentType(ArrayList<ChatMsg> msgDataList) {
		StringBuilder sb = new StringBuilder();
		for (String flag : new String[]{logoutCommentType_star, logoutCommentType_url_click, logoutCommentType_url_submit}) {
			// An empty flag is skipped just like "0"; flags come out in star, click, submit order,
			// so both link flags set gives "7,8".
			if (!"0".equals(flag) && !CommonUtils.isEmpty(flag)) {
				append(sb, flag);
			}
		}
		if (msgDataList != null) {
			for (ChatMsg msg : msgDataList) {
				// Each rated message adds its own entry, so two liked answers give "2,2"; any
				// other status adds nothing.
				if (msg.getCommentStatus() == 2 || msg.getCommentStatus() == 3) {
					append(sb, String.valueOf(msg.getCommentStatus()));
				}
			}
		}
		return sb.length() == 0 ? "0" : sb.toString();
	}

	private static void append(StringBuilder sb, String value) {
		if (sb.length() > 0) {
			sb.append(",");
		}
		sb.append(value);
	}
}
