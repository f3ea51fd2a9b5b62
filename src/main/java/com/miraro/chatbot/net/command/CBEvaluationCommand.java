/*
 * Packs a conversation rating into params, and passes the reply's feedback text and storeRate to
 * every chat screen that is open.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import org.json.JSONArray;

/**
 * The conversation's rating: stars, the chosen options and a suggestion. The reply
 * {feedback, storeRate} closes the rating card.
 */
public class CBEvaluationCommand extends AbstractMsgCommand {

	public CBEvaluationCommand(int star, JSONArray feedback, String suggestion) {
		params.put("star", star);
		params.put("feedback", feedback);
		params.put("suggestion", suggestion);
	}

	@Override
	public String getCommandName() {
		return "evaluation";
	}

	@Override
	public void handleResponse(ResponseData data) {
		// A null reply still reaches the screens, with both values empty, so the card is handled
		// either way.
		String feedback = data == null ? "" : data.getUtfString("feedback");
		String storeRate = data == null ? "" : data.getUtfString("storeRate");
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (activity != null) {
			activity.setConversationEvaluation(feedback, storeRate);
		}
		if (fragment != null) {
			fragment.setConversationEvaluation(feedback, storeRate);
		}
	}
}
