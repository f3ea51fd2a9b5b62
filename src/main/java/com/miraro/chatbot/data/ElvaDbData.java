/*
 * Adds lookups by publish id and by title or body text to the faq_ store.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.db.model.Faq;

import java.util.List;

/**
 * The main FAQ store: the FAQ screens, the chat suggestions and locally shown FAQ pages.
 */
public class ElvaDbData extends FaqStore {

	public ElvaDbData() {
		super("faq_");
	}

	public Faq getFaqByPublishId(String publishId) {
		// Only the first match in row order is returned; with no match, null.
		List<Faq> list = queryFaqs("publish_id = ?", String.valueOf(publishId));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * FAQs whose title contains the text, ignoring case.
	 */
	public List<Faq> getSearchFaqByMsg(String msg) {
		// The text is bound as a parameter and joined to the wildcards in SQL, so quotes in it
		// need no escaping, while % and _ in it still match as wildcards.
		return queryFaqs("title LIKE '%' || ? || '%'", msg);
	}

	/**
	 * FAQs whose body contains the text, ignoring case.
	 */
	public List<Faq> getSearchFaqContentByMsg(String msg) {
		return queryFaqs("body LIKE '%' || ? || '%'", msg);
	}
}
