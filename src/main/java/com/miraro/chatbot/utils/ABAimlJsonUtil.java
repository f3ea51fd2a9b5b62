/*
 * Turns the init reply into local files and stores. Ping settings go to both chat clients, AIML
 * files download into a per-language folder before the local bot starts, and FAQ and operations
 * JSON are saved to their databases with the language recorded. When a FAQ file cannot be
 * downloaded, read or saved, a background task asks for the data over HTTP instead. The downloads
 * block the calling thread, so the bot starts only after the story file is fetched.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.bot.AIBotConfigUtil;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.PingTask;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the files the init reply names from the CDN: the AIML files of the local bot and the
 * FAQ and operations data. FAQ data that cannot be had from the CDN is asked for over HTTP
 * instead. Runs on the init worker thread.
 */
public class ABAimlJsonUtil {

	/**
	 * Takes the ping settings from the init reply: pingHost, uploadping and uploadpingCallback.
	 * With a host, one ping run starts and its result is uploaded.
	 */
	public static void sendNetSpeed(JSONObject initResponse) {
		// optString gives "" for a missing key, so both clients get empty URLs rather than null.
		String uploadPing = initResponse.optString("uploadping");
		String uploadPingCallback = initResponse.optString("uploadpingCallback");
		NetMQTT.setUploadpingUrl(uploadPing);
		NetMQTT.setUploadpingCallbackUrl(uploadPingCallback);
		ABKCPMqtt.setUploadpingUrl(uploadPing);
		ABKCPMqtt.setUploadpingCallbackUrl(uploadPingCallback);
		String pingHost = initResponse.optString("pingHost");
		// The ping runs on its own thread, so init does not wait for it.
		if (!CommonUtils.isEmpty(pingHost)) {
			PingTask pingTask = new PingTask();
			pingTask.setHostIP(pingHost);
			new Thread(pingTask).start();
		}
	}

	/**
	 * Both this method and getFaqAimlFile download only the FAQ AIML file, saving it as
	 * faqAimlFileNameSave.
	 */
	public static void disposeFaqAimlFile(String cdnUrl, String faqAimlFileName, String storyAimlFileNameSave, String faqAimlFileNameSave) {
		downloadAiml(cdnUrl, faqAimlFileName, faqAimlFileNameSave);
	}

	public static void getFaqAimlFile(String cdnUrl, String faqAimlFileName, String storyAimlFileNameSave, String faqAimlFileNameSave) {
		downloadAiml(cdnUrl, faqAimlFileName, faqAimlFileNameSave);
	}

	/**
	 * Fetches the story AIML file, the last of the bot's files, then starts the local bot over
	 * what is in place.
	 */
	public static void disposeStoryAimlFile(String cdnUrl, String storyAimlFileName, String storyAimlFileNameSave, String faqAimlFileNameSave) {
		downloadAiml(cdnUrl, storyAimlFileName, storyAimlFileNameSave);
		// The bot starts after waitForFiles, with the app id and the current user language, the
		// same language that names the folder the files were saved in.
		AIBotConfigUtil.waitForFiles();
		String language = ElvaData.getInstance().getUserLanguage();
		AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), language);
	}

	public static void disposeFaqFile(String cdnUrl, String faqFileName) {
		JSONObject data = readJsonFile(cdnUrl, faqFileName);
		try {
			if (data != null) {
				// Bot messages are replaced only when msgs is present and not empty.
				JSONArray msgs = data.optJSONArray("msgs");
				if (msgs != null && msgs.length() > 0) {
					ABMqttUtil.setMsgbot(msgs.toString());
				}
				// getJSONArray throws when faqlist is missing, and the exception leads to the HTTP
				// fallback. A null file or a failed save also falls through to sendFaqTask. The
				// language is recorded only after a successful save.
				if (new ElvaDbData().saveAllData(data.getJSONArray("faqlist"))) {
					ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE,
							ElvaData.getInstance().getUserLanguage());
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendFaqTask();
	}

	public static void disposeFaqYYFile(String cdnUrl, String operFileName) {
		JSONObject data = readJsonFile(cdnUrl, operFileName);
		try {
			// Same rule as the FAQ file: only a successful save records the language and skips the
			// HTTP request.
			if (data != null && new ElvaYYDbData().saveAllData(data.getJSONArray("faqlist"))) {
				ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQOP_LANGUAGE,
						ElvaData.getInstance().getUserLanguage());
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendFaqOPTask();
	}

	/**
	 * Each call starts a new thread; nothing stops two requests from running at once.
	 */
	public static void sendFaqTask() {
		new Thread(new SendFaqTask()).start();
	}

	public static void sendFaqOPTask() {
		new Thread(new SendFaqYYTask()).start();
	}

	private static String getRootPath() {
		return ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
	}

	private static void downloadAiml(String cdnUrl, String fileName, String saveName) {
		String root = getRootPath();
		if (CommonUtils.isEmpty(root) || CommonUtils.isEmpty(fileName) || CommonUtils.isEmpty(saveName)) {
			return;
		}
		// For example, root "/d/", language "en" and saveName "faq.aiml" give
		// "/d/aiml/en/faq.aiml".
		File dest = new File(root + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/" + saveName);
		ABDownloadUtil.download(cdnUrl + "/" + fileName, dest);
	}

	/**
	 * The JSON of a CDN file, or null when there is no name, no download folder, or the file
	 * cannot be fetched or read.
	 */
	private static JSONObject readJsonFile(String cdnUrl, String fileName) {
		String root = getRootPath();
		if (CommonUtils.isEmpty(root) || CommonUtils.isEmpty(fileName)) {
			return null;
		}
		// JSON files have no language folder, so a later download of the same name replaces the
		// earlier file.
		File dest = new File(root + "json/" + fileName);
		if (!ABDownloadUtil.download(cdnUrl + "/" + fileName, dest)) {
			return null;
		}
		try {
			// The whole file is read into a string and parsed, and a parse or read error returns
			// null, which sends the caller to the HTTP fallback.
			return new JSONObject(HttpURLData.readAll(new FileInputStream(dest)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
