/*
 * Shows matching FAQs as single TextViews, each title passed through CommonUtils.matcherSearchText
 * with the current input.
 */
package com.miraro.chatbot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ titles suggested under the chat input, with the typed text highlighted. Taps go to the
 * list's item click listener.
 */
public class ABFaqAdapter extends BaseAdapter {
	/**
	 * Static, so it is shared by every instance and read in getView: the caller sets it before
	 * refreshListData, and rows drawn later use whatever it holds at that moment.
	 */
	public static String faqInputText = "";

	private Context context;
	private List<Faq> faqList = new ArrayList<Faq>();

	public ABFaqAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps a copy, since the caller clears its own list after a tap.
	 */
	public void refreshListData(List<Faq> list) {
		faqList = new ArrayList<Faq>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return faqList.size();
	}

	@Override
	public Object getItem(int position) {
		return faqList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id changes whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; the item layout's root must be a TextView for this
		// cast.
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(ResUtils.getId(context, "layout", "ab__faq_alert_item"), parent, false));
		view.setText(CommonUtils.matcherSearchText(faqList.get(position).getTitle(), faqInputText));
		return view;
	}
}
