/*
 * Sends one user message to the bot and keeps its text, so that the reply can be shown as the
 * answer to that message.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.bot.AIBot;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

/**
 * The user's message to the bot; isAIBot marks one the local bot handed on. The reply's msgs are
 * shown as bot answers to it.
 */
public class CBPlayerSendMsgCommand extends AbstractMsgCommand {
	private String msg;

	public CBPlayerSendMsgCommand(String msg, String imgFlag, boolean isAIBot) {
		this.msg = msg;
		params.put("msg", msg);
		params.put("imgFlag", imgFlag);
		params.put("isAIBot", isAIBot);
	}

	@Override
	public String getCommandName() {
		return "chat.send";
	}

	@Override
	public void handleResponse(ResponseData data) {
		// A null reply shows nothing. Otherwise the whole reply JSON goes to the bot together with
		// the original message.
		if (data != null) {
			AIBot.getAiBotInstance().getBotReplyCBPlayerSendMsg(data.toString(), msg);
		}
	}
}
