/*
 * Holds static, volatile references, set by the screens themselves, that other threads read to
 * find the screen to update. The remove methods compare by identity, and getCurrentActivity reads
 * each field once. Together these keep a late close or a concurrent change from clearing or
 * returning the wrong screen.
 */
package com.miraro.chatbot.view;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.WebViewActivity;

/**
 * Static registry of the host activity and the SDK screens that are open. A chat screen that
 * closes leaves it, so replies that arrive later are dropped.
 */
public final class ChatServiceActivity {
	/**
	 * The host's own activity, kept apart from the SDK chat screens.
	 */
	private static volatile Activity activity;
	private static volatile ChatMainActivity chatActivity;
	private static volatile ChatMainFragment chatFragment;
	private static volatile FAQActivity faqActivity;
	private static volatile WebViewActivity webViewActivity;

	private ChatServiceActivity() {
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		ChatServiceActivity.activity = activity;
	}

	public static ChatMainActivity getChatActivity() {
		return chatActivity;
	}

	public static void setChatActivity(ChatMainActivity chatActivity) {
		ChatServiceActivity.chatActivity = chatActivity;
	}

	/**
	 * Clears the chat activity only if it is still the registered one.
	 */
	public static void removeChatActivity(ChatMainActivity closing) {
		// Because the check is by identity, an old screen that finishes after a newer one has
		// registered leaves the newer one in place.
		if (chatActivity == closing) {
			chatActivity = null;
		}
	}

	public static ChatMainFragment getChatFragment() {
		return chatFragment;
	}

	public static void setChatFragment(ChatMainFragment chatFragment) {
		ChatServiceActivity.chatFragment = chatFragment;
	}

	/**
	 * Clears the chat fragment only if it is still the registered one.
	 */
	public static void removeChatFragment(ChatMainFragment closing) {
		// The same identity rule as for the chat activity.
		if (chatFragment == closing) {
			chatFragment = null;
		}
	}

	public static FAQActivity getFaqActivity() {
		return faqActivity;
	}

	public static void setFaqActivity(FAQActivity faqActivity) {
		ChatServiceActivity.faqActivity = faqActivity;
	}

	public static void setWebViewActivity(WebViewActivity webViewActivity) {
		ChatServiceActivity.webViewActivity = webViewActivity;
	}

	/**
	 * The chat screen in front: the chat activity, else the activity holding the chat fragment.
	 * Returns null when no chat screen is open.
	 */
	public static Activity getCurrentActivity() {
		// Each field is copied into a local once, so another thread clearing it between the check
		// and the return cannot turn the result into null.
		ChatMainActivity chat = chatActivity;
		if (chat != null) {
			return chat;
		}
		ChatMainFragment fragment = chatFragment;
		// A fragment that is not attached returns null from getActivity, which also yields null
		// here.
		return fragment != null ? fragment.getActivity() : null;
	}
}
