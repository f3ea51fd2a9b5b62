/*
 * Publishes no params and passes the reply's balance to ABPopManager. A null reply, or one without
 * balance, leaves the popup as it is.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

/**
 * Asks for the player's reward balance; the reply {balance} fills the reward popup.
 */
public class CBReadBalanceRewardCommand extends AbstractMsgCommand {

	@Override
	public String getCommandName() {
		return "points.read.balance";
	}

	@Override
	public void handleResponse(ResponseData data) {
		if (data != null && data.containsKey("balance")) {
			ABPopManager.getInstance().showBalance(data.getUtfString("balance"));
		}
	}
}
