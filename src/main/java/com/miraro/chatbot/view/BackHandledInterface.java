/*
 * setSelectedFragment tells the activity which page to offer the back key to next.
 */
package com.miraro.chatbot.view;

/**
 * Implemented by the activity whose pages may handle the back key first.
 */
public interface BackHandledInterface {
	void setSelectedFragment(BackHandledFragment selectedFragment);
}
