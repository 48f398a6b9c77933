/*
 * Runs each bridge job once in a single Robolectric test, acting as Unity through UnityCaller.call
 * and as Android through Robolectric shadows, and prints what came back. The steps share one game
 * activity and run in a fixed order: permission checks and a granted request, the advertising id
 * off and on the main thread, the stored UUID, an immediate notification, notification setup, a
 * scheduled notification fired by hand, and the install referrer. Unity's replies pile up in one
 * log, so printUnityMessages keeps a running index in printed and prints only the lines added
 * since its last call.
 */
package com.garlarix.example;

import static android.os.Looper.getMainLooper;
import static com.garlarix.UnityCaller.call;
import static com.garlarix.UnityCaller.messages;
import static com.garlarix.UnityCaller.startGame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.garlarix.androidpermissions.PermissionManager;
import com.garlarix.fcmclient.FCMManager;
import com.garlarix.steamdefense.AndroidNotifications.CampaignTrackingReceiver;
import com.garlarix.steamdefense.AndroidNotifications.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * The start: does Unity's part and Android's once for each job of the bridges, and prints what
 * Unity received and the notifications posted. Run it with `mvn -q test -Dtest=JobsExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsExample {
    /**
     * The one permission that every permission step asks about.
     */
    private static final String PERMISSION = "android.permission.CAMERA";
    /**
     * Index of the first Unity message not yet printed; it only grows, so each job prints just its
     * own replies.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        Activity activity = startGame().get();
        // Fixes the Android id, so step 4's main-thread line prints this known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e5b7d8046");

        System.out.println("1 checkPermissions: " + call(PermissionManager.class, "checkPermissions", PERMISSION));
        call(PermissionManager.class, "checkPermissionsAsync", PERMISSION);
        printUnityMessages("2 checkPermissionsAsync");

        call(PermissionManager.class, "requestPermission", PERMISSION);
        // Runs the work queued on the main looper, so the request has started the permission
        // dialog before the next line looks for it.
        shadowOf(getMainLooper()).idle();
        // The player grants the permission in the system dialog.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the dialog with parallel name and result arrays, one entry granting the camera;
        // the idle after it lets the answer reach the bridge and its reply reach Unity.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{PERMISSION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        shadowOf(getMainLooper()).idle();
        printUnityMessages("3 requestPermission");

        // Calls from a worker thread, because the advertising id client throws
        // IllegalStateException on the main looper's thread.
        System.out.println("4 getAdvertisingId off the main thread: " + Executors.newSingleThreadExecutor()
                .submit(() -> call(FCMManager.class, "getAdvertisingId")).get());
        // On the test's own main thread, FCMManagerTest expects the Android id set above instead.
        System.out.println("4 getAdvertisingId on the main thread: " + call(FCMManager.class, "getAdvertisingId"));

        call(FCMManager.class, "retrieveUUID");
        call(FCMManager.class, "retrieveUUID");
        printUnityMessages("5 retrieveUUID, twice");

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        call(FCMManager.class, "sendNotification", "Ocean Match", "Your lives are full");
        printNotification("6 FCMManager.sendNotification", notifications);

        call(Notifications.class, "initialize");
        // Runs the UI-thread part of initialize, so both of its log lines exist when read below.
        shadowOf(getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Notifications")) {
            System.out.println("7 initialize logged: " + item.msg);
        }

        // Schedules the notification 60,000 ms past now as an alarm instead of posting it.
        call(Notifications.class, "sendNotification", System.currentTimeMillis() + 60_000, "Tide", "Come back at high tide");
        // The alarm fires.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Sends the earliest scheduled alarm's pending intent by hand instead of waiting for its
        // trigger time.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();
        printNotification("8 Notifications.sendNotification, fired", notifications);

        // Play announces the install referrer.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        // Lets the receiver handle the broadcast before checkReferrer reads it; Unity then gets
        // utm_source=example.
        shadowOf(getMainLooper()).idle();
        call(CampaignTrackingReceiver.class, "checkReferrer");
        printUnityMessages("9 checkReferrer");
    }

    /**
     * Prints entries from index printed up to the list size and leaves printed there; with 3
     * messages logged and printed at 1, it prints entries 1 and 2 and sets printed to 3.
     */
    private void printUnityMessages(String job) {
        List<ShadowLog.LogItem> messages = messages();
        for (; printed < messages.size(); printed++) {
            System.out.println(job + ", Unity got " + messages.get(printed).msg);
        }
    }

    /**
     * Reads id 0, which both notification steps use, so step 8 shows whatever was posted there
     * last.
     */
    private static void printNotification(String job, NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(0);
        System.out.println(job + ": notification 0 \"" + shadowOf(notification).getContentTitle()
                + "\" / \"" + shadowOf(notification).getContentText() + "\", when " + notification.when
                + ", auto-cancel " + ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
