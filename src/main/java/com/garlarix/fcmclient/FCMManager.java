/*
 * Provides device identifiers and a local notification for Unity. getAdvertisingId prefers the
 * advertising ID from the Google Play services client and falls back to
 * Settings.Secure.ANDROID_ID, so callers can receive null. retrieveUUID keeps a random UUID in
 * default shared preferences and sends it to the Unity object "FCMBridge". sendNotification posts
 * a notification that opens UnityPlayerActivity when tapped.
 */
package com.garlarix.fcmclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class FCMManager {
    public static final String TAG = "FCMManager";
    private static final String[] TOPICS = {"global"};

    public static String getAdvertisingId() {

        String id;

        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread, so such calls
            // end in the catch and return the Android ID.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
            Log.i(TAG, "Android retrieved ad id: " + info.getId());
            id = info.getId();
        }

        catch (Exception e) {
            Log.i(TAG, "Could not retrieve AdID: " + e.getClass() + " : " + e.getMessage());
            // Every failure, including Play services being absent, falls back here, and that
            // fallback can itself be null.
            id = getAndroidId();
        }

        return id;
    }

    private static String getAndroidId() {
        String id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // This value is shared by many devices, so it is not treated as an id
        if (id == null || id.equals("9774d56d682e549c")) {
            // Null and the shared value both come back as null, and getAdvertisingId passes that
            // on unchanged.
            id = null;
        }

        return id;
    }

    private static void retrieveUUID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The first call generates the UUID and later calls reuse it, so the value stays the same
        // across launches until app data is cleared.
        String uuid = prefs.getString("generated-uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editorPrefs = prefs.edit();
            editorPrefs.putString("generated-uuid", uuid);
            // commit writes synchronously, so the UUID is stored before it is sent to Unity.
            editorPrefs.commit();
        }

        UnityPlayer.UnitySendMessage("FCMBridge", "RegisterAdvertisingId", uuid);
    }

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private static void sendNotification(String title, String message) {
        Log.i(TAG, "Send notification: " + message);

        Context context = getActivity();

        Intent intent = new Intent(context, UnityPlayerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Uri soundFileUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The icon is looked up by name at runtime; getIdentifier yields 0 when no drawable named
        // app_icon exists.
        int iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

        boolean isOverL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundFileUri)
                .setContentIntent(contentIntent);

        // Before Lollipop the app icon is the small icon; from Lollipop on a transparent color
        // resource is used, and the app icon shows only as the large icon.
        if (!isOverL) {
            builder.setSmallIcon(iconId);
        }

        else {
            builder.setSmallIcon(android.R.color.transparent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the notification this method posted before.
        notificationManager.notify(0, builder.build());

        Log.i(TAG, "Notification sent: " + message);
    }
}
