/*
 * Stores operations sections and FAQs in the op_ tables.
 */
package com.miraro.chatbot.data;

/**
 * The operations store: one tab per section in the help center, its FAQs as cards.
 */
public class ElvaYYDbData extends FaqStore {

	public ElvaYYDbData() {
		super("op_");
	}
}
