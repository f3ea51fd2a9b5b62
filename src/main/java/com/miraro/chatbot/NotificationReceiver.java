/*
 * Handles a notification broadcast by logging it and passing the context and intent to a new
 * LocalNotificationManager through fireNotificationNew.
 */
package com.miraro.chatbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miraro.chatbot.manager.LocalNotificationManager;

public class NotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ElvaNotification","NotificationReceiver");
		LocalNotificationManager localNotificationManager = new LocalNotificationManager();
		localNotificationManager.fireNotificationNew(context, intent);
	}

}
