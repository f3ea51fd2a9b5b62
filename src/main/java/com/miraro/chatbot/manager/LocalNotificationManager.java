/*
 * Schedules, shows and cancels local notifications for the chat screen. scheduleNotification packs
 * the id, body, title (the host app name) and icon resource into intent extras aimed at
 * NotificationReceiver and sets a wake-up alarm. fireNotificationNew reads the same extras back,
 * skips when the app is in the foreground, and posts an inbox-style notification.
 * unscheduleNotification cancels both the alarm and any posted notification. One integer id ties
 * the steps together: it is the request code of each PendingIntent and the id given to
 * NotificationManager.
 */
package com.miraro.chatbot.manager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.miraro.chatbot.NotificationReceiver;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

public class LocalNotificationManager {
    /**
     * fireNotificationNew splits the body on this separator, so each line becomes one inbox row.
     */
    private static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";
    private static final String MAIN_ACTIVITY_CLASS_NAME_KEY = "com.miraro.mainActivityClassNameKey";
    /**
     * Extra keys shared by scheduleNotification and fireNotificationNew; if a key changes on one
     * side only, the reading side gets defaults (0, false or null).
     */
    private static final String NOTIFICATION_ID_KEY = "com.miraro.notificationIdKey";
    private static final String ICON_RESOURCE = "NOTIF_ICON_RESOURCE";
    private static final String TITLE = "NOTIF_TITLE";
    private static final String BODY = "NOTIF_BODY";
    private static final String HAS_ACTION = "NOTIF_HAS_ACTION";

    /**
     * Schedules a broadcast to NotificationReceiver
     * timeFromNowInSeconds seconds from now
     */
    public static void scheduleNotification(int timeFromNowInSeconds, String notificationTxt, int notificationId)
    {
        try {
            // Needs ChatServiceActivity.getActivity() to be non-null; otherwise the exception is
            // caught below and nothing is scheduled.
            Context context = ChatServiceActivity.getActivity().getApplicationContext();
            // Seconds become milliseconds in long arithmetic (1000L), so large delays don't
            // overflow int; for example, 90 gives now plus 90000 ms.
            long futureInMillis = timeFromNowInSeconds*1000L + System.currentTimeMillis();
            Intent notificationIntent = new Intent(context, NotificationReceiver.class);
            notificationIntent.putExtra(NOTIFICATION_ID_KEY, notificationId);
            notificationIntent.putExtra(BODY, notificationTxt);
            // Always true here, so the fired notification gets the service content intent.
            notificationIntent.putExtra(HAS_ACTION, true);

            String manufacturer = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName();
            notificationIntent.putExtra(TITLE, manufacturer);

            int iconResource = ResUtils.getId(context, "drawable", "app_icon");
            // A result of 0 is treated as not found, and the launcher icon name is tried instead.
            if (iconResource == 0) {
                iconResource = ResUtils.getId(context, "drawable", "ic_launcher");
			}

            notificationIntent.putExtra(ICON_RESOURCE, iconResource);

            // The request code is the notification id and FLAG_UPDATE_CURRENT is used, so
            // scheduling again with the same id refreshes the extras of the same PendingIntent,
            // and AlarmManager.set replaces the alarm already held for it.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // RTC_WAKEUP uses wall-clock time and wakes the device; the system may deliver
                // set() alarms later than requested.
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, broadcast);
            }
            Log.i("elvaNotification", "end:" + notificationTxt + ":" +notificationId +":"+timeFromNowInSeconds);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and fires an Android Notification unless the app is in the foreground
     */
    public void fireNotificationNew(Context context, Intent intent) {
        try {
            boolean isInForeground = ABMobileUtil.isAppInForeground(context);
            // A visible app gets no notification at all; the delivered alarm is simply dropped.
            if (isInForeground) {
                Log.i("elvaNotification", "fireNotificationNew return due to App is running in foreground");
                return;
            }

            Bundle bundle = intent.getExtras();
            if(bundle==null) {
                return;
            }
            // Missing keys read as false, 0 and null; the null check below stops the build when
            // the title or body is absent.
            boolean hasAction = bundle.getBoolean(HAS_ACTION);
            int iconResource = bundle.getInt(ICON_RESOURCE);
            int notificationId = bundle.getInt(NOTIFICATION_ID_KEY);
            String title = bundle.getString(TITLE);
            String body = bundle.getString(BODY);
            Log.i("elvaNotification", "fireNotificationNew:" + notificationId + ":" + iconResource + ":" + body + ":" +title);

            if(body==null||title==null) {
                Log.e("elvaNotification", "notification body or title is null:" + title + ":" + body);
                return;
            }
            String subject = title;
            String innerBody = body;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // For example, "a\n\nb" splits into "a", "" and "b"; the blank entry is skipped, which
            // leaves two inbox lines.
            String[] bodyList = innerBody.split(NOTIFICATION_CONTENT_SEPERATOR); // text may contain newline as a separator between items
            for (String notificationText: bodyList) {
                if (notificationText.trim().length() > 0) {
                    inboxStyle.addLine(notificationText);
                }
            }
            inboxStyle.setBigContentTitle(subject);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // Priority 1 is NotificationCompat.PRIORITY_HIGH; auto-cancel removes the notification
            // once it is tapped.
            mBuilder.setSmallIcon(iconResource)
                    .setContentTitle(subject)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setTicker(innerBody)
                    .setPriority(1);

            Intent repIntent = new Intent();
            // When hasAction is set, a tap starts LocalNotificationIntentService by class name and
            // passes on the main-activity class name from the extras under the same key.
            if(hasAction){
                String cn = bundle.getString(MAIN_ACTIVITY_CLASS_NAME_KEY);
                repIntent.setClassName(context, "com.miraro.chatbot.LocalNotificationIntentService");
                repIntent.putExtra("com.miraro.mainActivityClassNameKey", cn);
            }

            // The MAIN action and LAUNCHER category are added whether or not hasAction is set.
            repIntent.setAction("android.intent.action.MAIN");
            repIntent.addCategory("android.intent.category.LAUNCHER");

            PendingIntent contentIntent = PendingIntent.getService(context,notificationId, repIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setStyle(inboxStyle);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Posting under the notification id replaces any notification already shown with
                // that id, and lets unscheduleNotification remove it by the same id.
                notificationManager.notify(notificationId, mBuilder.build());
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel an existing scheduled notification and remove it if shown
     */
    public static void unscheduleNotification(int notificationCode){
        Log.i("elvaNotification", "called with notification code: " + notificationCode);
        try {
            Context context = ChatServiceActivity.getActivity().getApplicationContext();
            Intent alarmIntent = new Intent(context, NotificationReceiver.class);
            // PendingIntent matching ignores extras, so this bare intent with the same receiver
            // and request code matches the scheduled one; FLAG_CANCEL_CURRENT cancels that
            // existing PendingIntent before a new one is made.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,notificationCode, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = getAlarmManager();
            alarmManager.cancel(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationCode);
                Log.i("elvaNotification", "over Called with notification code: " + notificationCode);
            }
        }
        catch (Exception e) {
            Log.e("elvaNotification", notificationCode + " cancel Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Get alarm Manager
     */
    private static AlarmManager getAlarmManager(){
        // Like the public static methods, this depends on ChatServiceActivity.getActivity()
        // returning an activity.
        Context context = ChatServiceActivity.getActivity().getApplicationContext();
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
