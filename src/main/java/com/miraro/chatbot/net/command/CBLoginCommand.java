/*
 * Carries the login params ABMqttUtil builds and turns the reply into state and UI. Evaluation
 * settings are stored and flagged for both clients, an agent login refreshes the conversation
 * view, and the welcome goes to the bot for rendering unless it has been shown already. Type 2
 * marks an agent login, and the presence of gameId marks a login sent to the server.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.bot.AIBot;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Login after subscribing. The reply {re_type, msgs, chat_private, evaluation} brings the welcome
 * messages and the rating card's settings. The same command renders a welcome built locally.
 */
public class CBLoginCommand extends AbstractMsgCommand {

	public CBLoginCommand(Map<String, Object> map) {
		params.putAll(map);
	}

	@Override
	public String getCommandName() {
		return "login";
	}

	@Override
	public void handleResponse(ResponseData data) {
		if (data == null) {
			return;
		}
		ResponseData evaluation = data.getJsonObject("evaluation");
		if (evaluation != null) {
			try {
				// The evaluation is parsed through its string form. A parse failure skips both
				// flags and the contact button, but the rest of the reply is still handled.
				ElvaServiceController.getInstance().setEvaluationInfo(EvaluationInfo.fromJson(new JSONObject(evaluation.toString())));
				NetMQTT.isReceiveEvaluationInfo = true;
				ABKCPMqtt.isReceiveEvaluationInfo = true;
				showContactButton();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An agent login opens the conversation on the chat screens.
		if (Integer.valueOf(2).equals(params.get("type"))) {
			ChatMainActivity activity = ChatServiceActivity.getChatActivity();
			ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
			if (activity != null) {
				activity.runRefreshConversationView();
			}
			if (fragment != null) {
				fragment.runRefreshConversationView();
			}
		}
		// A server login reply repeats the welcome a local one has shown already, and with the
		// local bot the welcome shows once per chat screen.
		boolean fromServer = params.containsKey("gameId");
		if (fromServer && ABMqttUtil.isUseLocalWelcomeText()) {
			return;
		}
		// For example, with local data on, the first local login sets isInitLocalData and renders
		// the welcome, and a second one returns here until the flag is reset.
		if (!fromServer && AIBotManager.isLocalGetData) {
			if (AIBotManager.isInitLocalData) {
				return;
			}
			AIBotManager.isInitLocalData = true;
		}
		// The whole reply JSON goes to the bot with an empty user message, so it is shown as a
		// welcome rather than an answer.
		AIBot.getAiBotInstance().getBotReplyCBPlayerSendMsg(data.toString(), "");
	}

	/**
	 * Offers the contact button on the bot screens the host opened with the conversation flag.
	 */
	private void showContactButton() {
		if (Integer.valueOf(2).equals(params.get("type"))) {
			return;
		}
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (activity != null) {
			activity.hideMainConversationShowButton(CommonUtils.isShowConversation());
		}
		if (fragment != null) {
			fragment.hideConversationShowButton(CommonUtils.isShowConversation());
		}
	}
}
