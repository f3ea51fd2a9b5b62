/*
 * Base for chat message views. The constructor inflates a layout found by name into a new
 * LinearLayout, then calls init() so subclasses can find their child views. getView() calls
 * process() on every call to fill them from the message. Because init() runs inside the superclass
 * constructor, subclass fields it sets must have no initializers, or those would overwrite them.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

public abstract class AbstractMsgView {

	protected Context context = null;
	
	protected LinearLayout layout;
	
	protected ChatMsg msg;
	
	/**
	 * 按布局名填充消息视图,填充成功后调用init()
	 */
	public AbstractMsgView(Context context, ChatMsg msg, String layoutRegx) {
		this.context = context;
		this.msg = msg;
		int itemLayout = ResUtils.getId(context, "layout", layoutRegx);

		layout = new LinearLayout(context);
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater, init() is skipped and later process() calls find no views.
		if (vi != null) {
			vi.inflate(itemLayout, layout, true);
			init();
		}
	}
	
	public LinearLayout getView() {
		process();
		return layout;
	}	
	
	protected abstract void process();
	
	protected abstract void init();
	
}
