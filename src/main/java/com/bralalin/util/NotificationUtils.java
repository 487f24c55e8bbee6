/*
 * Posts and cancels status-bar notifications that use the launcher icon and the app name as title,
 * built with the field-based Notification and setLatestEventInfo. showStatusNotification shows
 * text only. Both showNotification overloads play the default sound and attach a PendingIntent
 * that opens an activity with the given data URI: one targets MainActivity, the other an activity
 * the caller chooses. Posting again with the same notificationId replaces the earlier
 * notification, and the cancel methods remove one notification by that id or all of this app's.
 */
package com.bralalin.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bralalin.timecamera.MainActivity;
import com.bralalin.timecamera.R;

public class NotificationUtils {
	public static void showStatusNotification(Context context, int notificationId, String tickerText) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = tickerText;
		// Auto-cancel removes the notification when it is tapped; no content intent is given, so
		// the tap opens nothing.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, 
				context.getResources().getString(R.string.app_name),
				tickerText, 
				null);
		
		notificationManager.notify(notificationId, notification);
	}
	
	public static void showNotification(Context context, int notificationId, String tickerText, Uri data) {
		Intent targetIntent = new Intent();
		targetIntent.setData(data);
		targetIntent.setClass(context, MainActivity.class);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = tickerText;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// notificationId doubles as the request code, so each id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT makes a repeat with a matching intent refresh the existing
		// PendingIntent instead of keeping its stale contents.
		PendingIntent pIntent = PendingIntent.getActivity(context, 
				notificationId, 
				targetIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, 
				context.getResources().getString(R.string.app_name),
				tickerText, 
				pIntent);
		
		notificationManager.notify(notificationId, notification);
	}
	
	public static void showNotification(Context context, int notificationId, String tickerText, Uri data, Class<?> activityToShow, int startActivityFlag) {
		Intent targetIntent = new Intent();
		targetIntent.setClass(context, activityToShow);
		targetIntent.setData(data);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = tickerText;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		PendingIntent pIntent = PendingIntent.getActivity(context, 
				notificationId, 
				targetIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT|startActivityFlag);

		notification.setLatestEventInfo(context, 
				context.getResources().getString(R.string.app_name),
				tickerText, 
				pIntent);
		
		notificationManager.notify(notificationId, notification);
	}
	
	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
	
	public static void cancelAllNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears only the notifications posted by this application.
		notificationManager.cancelAll();
	}
}
