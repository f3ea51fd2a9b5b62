/*
 * Builds one tappable row for a section or FAQ. Each getView() call inflates a new row. The title
 * is highlighted against the static search text when that text is set. A tap is routed through the
 * FAQ activity. A parent section opens its subsection list, any other section opens its FAQ list,
 * and an FAQ opens that FAQ.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

public class FaqListView {
	private Context context;
	private AbstractFaq faq; 
	/**
	 * Search term shared by all rows; rows built after it changes use the new value, and empty
	 * means the plain title.
	 */
	public static String text = "";
	
	public FaqListView(Context context, AbstractFaq faq) {
		this.context = context;
		this.faq = faq;
	}
	
	public LinearLayout getView() {
		int itemLayout = ResUtils.getId(context, "layout", "ab__faq_list");
		LinearLayout layout;
		layout = new LinearLayout(context);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (vi != null) {
			vi.inflate(itemLayout, layout, true);
		}
		RelativeLayout rl = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__faq_list_rl"));
		TextView textView = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__faq_list_tv"));
		if(!CommonUtils.isEmpty(text)){
			SpannableString colorString = CommonUtils.matcherSearchText(faq.getTitle(), text);
			textView.setText(colorString);
		}else{
			textView.setText(faq.getTitle());
		}
		
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looked up when tapped; if no FAQ activity is registered, the tap does nothing.
				FAQActivity activity = ChatServiceActivity.getFaqActivity();
				if (null != activity) {
					if (faq instanceof Section) {
						Section section = (Section) faq;
						if(section.getIsParentSection()){
							Log.e("Elva", "ParentSection: " + section.getTitle());
							activity.showSubSectionList(section.getSectionId());
						}else{
							activity.showFaqList(section.getSectionId());
						}
					} else if (faq instanceof Faq) {
						Faq currFaq = (Faq)faq;
						Log.e("Elva", "faqId: " + currFaq.getFaqId());
						activity.showFaq(currFaq.getFaqId());
					} 
				}
			}
		});
		
		return layout;
	}

}
