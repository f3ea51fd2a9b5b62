/*
 * Carries one user message to the agent and records, once the reply arrives, that the conversation
 * has had a message.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

/**
 * The user's message to the agent. The agent answers with pushChat messages; the reply only
 * confirms that the message arrived.
 */
public class CBConversationCommand extends AbstractMsgCommand {

	public CBConversationCommand(String contents, String imgFlag) {
		params.put("msg", contents);
		params.put("imgFlag", imgFlag);
	}

	@Override
	public String getCommandName() {
		return "conversation.send";
	}

	@Override
	public void handleResponse(ResponseData data) {
		// Set only when the reply arrives, so it stays false while a message is still unconfirmed.
		ElvaServiceController.getInstance().hasSendConversation = true;
	}
}
