/*
 * Stores questionnaire sections and FAQs in the form_ tables of the shared database.
 */
package com.miraro.chatbot.data;

/**
 * The questionnaire store: a bot answer's form link names a section, and its first FAQ is the
 * form.
 */
public class ElvaDbDataForm extends FaqStore {

	public ElvaDbDataForm() {
		super("form_");
	}
}
