/*
 * Sends the rating of one bot message and, when the reply arrives, marks that message on every
 * chat screen that is open.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * The user's rating of one bot answer: "1" good, "2" bad. The reply's feedback is shown under
 * the answer.
 */
public class CBCommentCommand extends AbstractMsgCommand {
	private String contents;
	private String msgId;

	public CBCommentCommand(String contents, String msgId) {
		this.contents = contents;
		this.msgId = msgId;
		params.put("contents", contents);
		params.put("msgId", msgId);
	}

	@Override
	public String getCommandName() {
		return "comment";
	}

	@Override
	public void handleResponse(ResponseData data) {
		// Only "2" counts as bad; every other value counts as good. For example "1" and "x" both
		// give status 1.
		int status = "2".equals(contents) ? 2 : 1;
		// A null reply still marks the message, with empty feedback.
		String feedback = data == null ? "" : data.getUtfString("feedback");
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (activity != null) {
			activity.setMsgCommentFlag(msgId, status, feedback);
		}
		if (fragment != null) {
			fragment.setMsgCommentFlag(msgId, status, feedback);
		}
	}
}
