/*
 * Puts a message's contents in one text view, found in init() and set to 14 sp text on each
 * getView().
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.widget.TextView;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

public class MiddleView extends AbstractMsgView {

	private TextView textView;
	
	public MiddleView(Context context, ChatMsg msg) {
		super(context, msg, "ab__msg_middle");
	}

	@Override
	protected void init() {
		textView = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_middle_text"));
	}
	
	@Override
	protected void process() {
		textView.setText(msg.getContents());
		textView.setTextSize(14);
	}

}
