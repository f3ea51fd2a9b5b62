/*
 * Keeps the activity and balance view of the latest popup, so that a balance reply from the
 * network thread can be shown in it. The balance is also kept, so the next popup opens with it.
 */
package com.miraro.chatbot.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.miraro.chatbot.utils.ResUtils;

/**
 * The reward popup: it opens at once, with the last balance known, and shows the balance the
 * server's reply brings.
 */
public class ABPopManager {
	private static final ABPopManager instance = new ABPopManager();
	private Activity activity;
	private TextView balanceView;
	private volatile String lastBalance = "";

	public static ABPopManager getInstance() {
		return instance;
	}

	public void showReward(Activity activity) {
		// Only the newest popup is remembered, and an older popup that is still open no longer
		// gets updates.
		this.activity = activity;
		View view = activity.getLayoutInflater().inflate(ResUtils.getId(activity, "layout", "ab__reward_pop"), null);
		balanceView = (TextView) view.findViewById(ResUtils.getId(activity, "id", "ab__reward_balance"));
		balanceView.setText(lastBalance);
		new AlertDialog.Builder(activity).setView(view).setPositiveButton("OK", null).create().show();
	}

	/**
	 * Shows the balance in the open popup, or in the next one when the reply came first.
	 */
	void showBalance(final String balance) {
		lastBalance = balance;
		// Copied into locals so that a showReward call arriving meanwhile does not change the view
		// this update targets.
		final Activity current = activity;
		final TextView view = balanceView;
		if (current == null || view == null) {
			return;
		}
		// Views may only be changed on the main thread, so the update is posted there.
		current.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(balance);
			}
		});
	}
}
