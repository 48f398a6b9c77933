/*
 * Schedules local notifications with AlarmManager and shows them when the alarm fires.
 * sendNotification packs the time, title and text into a broadcast intent aimed at this receiver,
 * and onReceive reads them back at alarm time, builds the notification and posts it so that a tap
 * opens UnityPlayerActivity. initialize only hops to the UI thread of the current Unity activity
 * and logs.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Notifications extends BroadcastReceiver
{
	private static final String TAG = "Notifications";

	public static void initialize()
	{
		Log.d(TAG, "Init");

		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
					public void run() {
						Log.d(TAG, "Running in ui thread...");
						AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							Log.d(TAG, "this is never called");
							return null;
						}
					};
					}
				}
		);
	}

	/**
	 * when is wall-clock time in milliseconds since the epoch, as RTC_WAKEUP requires, and the
	 * alarm wakes the device when it fires.
	 */
	public static void sendNotification(long when, String subject, String message)
	{
		Intent resultIntent = new Intent(UnityPlayer.currentActivity, Notifications.class);

		resultIntent.putExtra("NotifyWhen", when);
		resultIntent.putExtra("NotifySubject", subject);
		resultIntent.putExtra("NotifyMessage", message);

		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with the same target means every call shares one PendingIntent, so each
		// set replaces the alarm scheduled before; FLAG_UPDATE_CURRENT gives it this call's extras.
		PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From API 19 on, set() is treated as inexact, so the system may deliver the broadcast
		// somewhat later than when.
		am.set(AlarmManager.RTC_WAKEUP, when, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			Bundle extras = intent.getExtras();

			// getLong returns 0 when the extra is missing, which then becomes the time shown on
			// the notification.
			long notifyWhen = extras.getLong("NotifyWhen");
			String subject = extras.getString("NotifySubject");
			String message= extras.getString("NotifyMessage");

			NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
					.setContentTitle(subject)
					.setContentText(message)
					.setWhen(notifyWhen)
					.setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));

			Intent resultIntent = new Intent(context, UnityPlayerActivity.class);

			// Tapping the notification brings up the Unity activity; request code 0 and no flags
			// let an existing matching PendingIntent be reused.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0 , resultIntent, 0);

			notification.setContentIntent(resultPendingIntent);

			Notification notify = notification.build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// FLAG_AUTO_CANCEL is set on the built Notification, so tapping it also dismisses it.
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			// With the fixed id 0, a newly fired alarm replaces a notification this receiver is
			// still showing.
			nm.notify(0, notify);
		}
	}
}
