/*
 * Base of every chat command. Subclasses fill params and name themselves, the client publishes the
 * params, and a reply with that name is routed to handleResponse.
 */
package com.miraro.chatbot.net;

import com.miraro.chatbot.core.mqtt.ResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat command. Its name is the suffix of the topic it is published on and the name its reply
 * comes back under; its params are published as JSON.
 */
public abstract class AbstractMsgCommand {
	protected Map<String, Object> params = new HashMap<String, Object>();

	public abstract String getCommandName();

	public Map<String, Object> getParam() {
		return params;
	}

	/**
	 * Runs on the client's thread; screens post their own UI work.
	 */
	public abstract void handleResponse(ResponseData data);
}
