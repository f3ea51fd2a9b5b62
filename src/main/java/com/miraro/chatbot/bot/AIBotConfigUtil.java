/*
 * Downloads the bot's XML files one after another on a background thread, and lets another caller
 * block until that thread ends.
 */
package com.miraro.chatbot.bot;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABDownloadUtil;

import java.io.File;

/**
 * Fetches the local bot's three configuration files into the download folder's bot/ folder.
 */
public class AIBotConfigUtil {
	/**
	 * The CDN the files come from; the same default the init reply's cdnUrl falls back to.
	 */
	private static final String CONFIG_URL = "https://cdn.aihelp.net/Elva/bot/";
	private static final String[] FILES = {"context.xml", "splitters.xml", "substitutions.xml"};
	/**
	 * Volatile so waitForFiles on another thread sees the thread most recently started; a second
	 * call replaces it, and only the latest thread is awaited.
	 */
	private static volatile Thread download;

	/**
	 * Runs the downloads on a worker thread, since the caller is on the UI thread.
	 */
	public static void initAIBotSupportXMLFile() {
		final String root = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		download = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String name : FILES) {
					// root is joined without a separator, so the download path must end with one:
					// a root of dl/ gives dl/bot/context.xml.
					ABDownloadUtil.download(CONFIG_URL + name, new File(root + "bot/" + name));
				}
			}
		});
		download.start();
	}

	/**
	 * Blocks until the files started by initAIBotSupportXMLFile are in place (or failed).
	 */
	public static void waitForFiles() {
		// Read once into a local so the null check and the join use the same thread; null means no
		// download was started, and the call returns at once.
		Thread thread = download;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Interruption ends the wait early, and the flag is set again for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}
}
