/*
 * Runs the shared activity report against a fixed proxy address and records its time under the
 * proxy's own key, apart from the regular report.
 */
package com.miraro.chatbot.core.http;

import com.miraro.chatbot.utils.ABSharePreferenceUtil;

/**
 * Reports the device as active through the proxy host, once per proxy init.
 */
public class SendDauStatNewProxyTask implements Runnable {

	@Override
	public void run() {
		SendDauStatTask.send("https://proxy.aihelp.net/elva/api/dau", ABSharePreferenceUtil.AB_INIT_PROXY_DAU_TIME);
	}
}
