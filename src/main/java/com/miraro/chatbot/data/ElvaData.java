/*
 * Keeps the user language, device UUID, FAQ store versions, ping cache, chat length limit and
 * agent chat timestamp behind one singleton. Most getters and setters pass straight through to
 * ABSharePreferenceUtil, so they rely on init having set it up; only the language is also held in
 * a field. setUserLanguage starts SendSwitchLanRequestTask once the service is up, and the FAQ key
 * getters check the matching FaqStore before returning a stored version.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.bot.SendSwitchLanRequestTask;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide settings. Values live in fields and, once init has run, in the SDK's preferences
 * too, so they can be set before init and survive a restart after it.
 */
public class ElvaData {
	private static final ElvaData instance = new ElvaData();
	/**
	 * The preference key holding the set of hosts that have a cached ping result.
	 */
	private static final String PING_HOSTS = "ping_hosts";
	/**
	 * Each host's ping result is stored under this prefix plus the host, e.g. ping_host1.
	 */
	private static final String PING_PREFIX = "ping_";

	/**
	 * Until the init reply gives a limit, messages of any practical length may be sent.
	 */
	private static volatile int chatLength = 10000;

	/**
	 * Volatile so a language set on one thread is seen by readers on others; null until it is set
	 * or loaded.
	 */
	private volatile String userLanguage;
	private String sysUUID;

	private ElvaData() {
	}

	public static ElvaData getInstance() {
		return instance;
	}

	/**
	 * Opens the preferences through the host activity and loads the stored language and device
	 * id, making a device id the first time.
	 */
	public void init() {
		// The preference util is set up first, since every save and read below goes through it.
		ABSharePreferenceUtil.init(ChatServiceActivity.getActivity());
		// The device locale, e.g. en_US, is stored again on every init.
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_LOCALLANGUAGE, Locale.getDefault().toString());
		// A language set before init wins and is written out; otherwise a stored one from an
		// earlier run is loaded, and with neither, getUserLanguage falls back to the device.
		if (userLanguage != null) {
			ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_USERLANGUAGE, userLanguage);
		} else if (!CommonUtils.isEmpty(ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_USERLANGUAGE))) {
			userLanguage = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_USERLANGUAGE);
		}
		ElvaServiceController.getInstance().getUserInfo().setLanguage(getUserLanguage());
		// Called for its side effect: on the first run it creates and stores the device UUID.
		getSysUUID();
	}

	/**
	 * Synchronized so two first callers cannot each make and store a different UUID; after the
	 * first call the field answers without reading preferences.
	 */
	public synchronized String getSysUUID() {
		if (CommonUtils.isEmpty(sysUUID)) {
			sysUUID = ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SUUID);
			if (CommonUtils.isEmpty(sysUUID)) {
				sysUUID = UUID.randomUUID().toString();
				ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SUUID, sysUUID);
			}
		}
		return sysUUID;
	}

	public void saveAppId(String appId) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_APPID, appId);
	}

	/**
	 * The language the host set, else the device's language; never null.
	 */
	public String getUserLanguage() {
		// Read once so a concurrent set cannot change the value between the check and the return.
		// With nothing set and a device locale of fr_FR this returns fr; an empty device language
		// gives en.
		String language = userLanguage;
		if (CommonUtils.isEmpty(language)) {
			language = Locale.getDefault().getLanguage();
		}
		return CommonUtils.isEmpty(language) ? "en" : language;
	}

	/**
	 * A change after init also fetches the FAQ data and bot files of the new language.
	 */
	public void setUserLanguage(String lanCode) {
		// Compared before the field is overwritten; setting the same code again only rewrites the
		// preference.
		boolean changed = !CommonUtils.isSame(userLanguage, lanCode);
		userLanguage = lanCode;
		// The user info gets the resolved language, so a null code hands it the device language
		// rather than null.
		ElvaServiceController.getInstance().getUserInfo().setLanguage(getUserLanguage());
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_USERLANGUAGE, lanCode);
		// Before init the new code is only stored, and init picks it up later; afterwards the
		// switch request runs on a new thread.
		if (changed && ElvaServiceController.getInstance().getIsElvaServiceInitilized()) {
			new Thread(new SendSwitchLanRequestTask()).start();
		}
	}

	/**
	 * The version of the stored FAQ data, or "" while its store is empty, so that a lost store is
	 * fetched again in full.
	 */
	public String getFaqDbKey() {
		return keyOf(ABSharePreferenceUtil.AB_FAQDBKEY, new ElvaDbData());
	}

	/**
	 * Returns the stored version only while the store has top-level sections; an empty store, or
	 * any runtime failure opening or reading it, gives an empty key.
	 */
	private static String keyOf(String prefKey, FaqStore store) {
		try {
			return store.getAllSection().isEmpty() ? "" : ABSharePreferenceUtil.getSPString(prefKey);
		} catch (RuntimeException e) {
			return "";
		}
	}

	public void setFaqDbKey(String key) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_FAQDBKEY, key);
	}

	public String getFaqYYDbKey() {
		return keyOf(ABSharePreferenceUtil.AB_FAQYYDBKEY, new ElvaYYDbData());
	}

	public void setFaqYYDbKey(String key) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_FAQYYDBKEY, key);
	}

	public String getFaqDbKeyForm() {
		return keyOf(ABSharePreferenceUtil.AB_FAQDBKEYFORM, new ElvaDbDataForm());
	}

	public void setFaqDbKeyForm(String key) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_FAQDBKEYFORM, key);
	}

	/**
	 * Caches the ping result of a host and adds the host to the ping host list.
	 */
	public void setPingValue(String hostip, String json) {
		// The result is written before the host joins the list, so a host read from the list
		// already has a value stored.
		ABSharePreferenceUtil.saveSPString(PING_PREFIX + hostip, json);
		ABSharePreferenceUtil.saveSetListString(hostip, PING_HOSTS);
	}

	public String getPingValue(String hostip) {
		return ABSharePreferenceUtil.getSPString(PING_PREFIX + hostip);
	}

	public Set<String> getPingHosts() {
		return ABSharePreferenceUtil.getSetListString(PING_HOSTS);
	}

	/**
	 * Static and never stored, unlike the other values: each process starts at 10000 until
	 * something sets it.
	 */
	public static int getChatLength() {
		return chatLength;
	}

	public static void setChatLength(int length) {
		chatLength = length;
	}

	/**
	 * SendFetchMsgTask sends this value as its time field when counting unread agent messages.
	 */
	public void setGMChatTimeStamp(String timeStamp) {
		ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_GM_CHAT_TIME_STAMP, timeStamp);
	}

	public String getGMChatTimeStamp() {
		return ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_GM_CHAT_TIME_STAMP);
	}
}
