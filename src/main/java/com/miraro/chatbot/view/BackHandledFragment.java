/*
 * Subclasses decide in onBackPressed whether to consume the back key. onAttach keeps the host as
 * mBackHandledInterface when it implements the interface; otherwise the field stays null.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A page that gets the back key before its activity, when the activity implements
 * BackHandledInterface.
 */
public abstract class BackHandledFragment extends Fragment {
	protected BackHandledInterface mBackHandledInterface;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof BackHandledInterface) {
			mBackHandledInterface = (BackHandledInterface) context;
		}
	}

	/**
	 * True when the page handled the back key; false leaves it to the activity.
	 */
	public abstract boolean onBackPressed();
}
