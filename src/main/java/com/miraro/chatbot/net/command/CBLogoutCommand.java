/*
 * Builds the logout params; msgs and tags are added only when given, so null leaves those keys
 * out. ABKCPMqtt never queues this command and ends its session once the command is written.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import org.json.JSONArray;

/**
 * Tells the server the chat ended: type 1 leaving the bot (with what the user did and, for the
 * local bot, the history), type 2 leaving the conversation. Nothing answers it.
 */
public class CBLogoutCommand extends AbstractMsgCommand {

	public CBLogoutCommand(int type, String contents, JSONArray msgs, JSONArray tags) {
		params.put("type", type);
		params.put("contents", contents);
		if (msgs != null) {
			params.put("msgs", msgs);
		}
		if (tags != null) {
			params.put("tags", tags);
		}
	}

	@Override
	public String getCommandName() {
		return "logout";
	}

	@Override
	public void handleResponse(ResponseData data) {
	}
}
