/*
 * Adapts a list of any AbstractFaq subtype to a ListView. Each row is a new FaqListView built from
 * the item at its position.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.view.view.FaqListView;

import java.util.List;

/**
 * Rows of sections or FAQs; each row handles its own click.
 */
public class FaqListNewAdapter extends BaseAdapter {
	private Context context;
	private List<? extends AbstractFaq> list;

	public FaqListNewAdapter(Context context, List<? extends AbstractFaq> list) {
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
		// Ids are list positions, not FAQ ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new FaqListView(context, list.get(position)).getView();
	}
}
