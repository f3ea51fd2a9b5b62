/*
 * Adapts a list of ChatMsg to a ListView. For each row it picks a row class by the message's
 * direct value and returns the view that class builds.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.view.EvaluationView;
import com.miraro.chatbot.view.view.LeftView;
import com.miraro.chatbot.view.view.MiddleView;
import com.miraro.chatbot.view.view.RightView;

import java.util.List;

/**
 * The chat rows: the user's own messages on the right, bot and agent messages on the left, a
 * rating card for a pending evaluation, and any other message as centred text.
 */
public class ChatBotMsgListNewAdapter extends BaseAdapter {
	private Context context;
	private List<ChatMsg> list;

	public ChatBotMsgListNewAdapter(Context context, List<ChatMsg> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when messages are inserted above.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsg msg = list.get(position);
		// direct 0 gives RightView, 1 gives LeftView and 10 gives EvaluationView. Any other value,
		// such as 2 or -1, falls through to MiddleView.
		switch (msg.getDirect()) {
			case 0:
				// A new row is built on every call and convertView is not reused, so no row keeps
				// state from an earlier message.
				return new RightView(context, msg).getView();
			case 1:
				return new LeftView(context, msg).getView();
			case 10:
				return new EvaluationView(context, msg).getView();
			default:
				return new MiddleView(context, msg).getView();
		}
	}
}
