/*
 * Checks FCMManager's bridges for the advertising id, the generated UUID and an immediate
 * notification, each on a fresh game activity. getAdvertisingId must match the advertising
 * client's id off the main thread, return the Android id on it, and return null for one particular
 * Android id. retrieveUUID keeps its UUID in the default shared preferences under "generated-uuid"
 * and sends it to Unity on each call. sendNotification must post notification 0, which opens
 * UnityPlayerActivity when tapped.
 */
package com.garlarix.fcmclient;

import static com.garlarix.UnityCaller.call;
import static com.garlarix.UnityCaller.lastMessage;
import static com.garlarix.UnityCaller.messages;
import static com.garlarix.UnityCaller.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FCMManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = startGame().get();
    }

    @Test
    public void getAdvertisingIdUsesPlayServicesOffTheMainThreadAndTheAndroidIdOnIt() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e5b7d8046");
        // Both ids come from the same worker thread, since the advertising client throws on the
        // main looper.
        String[] ids = Executors.newSingleThreadExecutor().submit(() -> new String[]{
                (String) call(FCMManager.class, "getAdvertisingId"),
                AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()}).get();
        assertEquals(ids[1], ids[0]);
        // Back on the test's main thread, the bridge must fall back to the Android id set above.
        assertEquals("3f2a9c1e5b7d8046", call(FCMManager.class, "getAdvertisingId"));
    }

    @Test
    public void getAdvertisingIdIsNullForTheSharedAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // For this exact Android id, the bridge must return null rather than the id.
        assertNull(call(FCMManager.class, "getAdvertisingId"));
    }

    @Test
    public void retrieveUUIDSendsTheStoredUUIDOnEveryCall() throws Exception {
        call(FCMManager.class, "retrieveUUID");
        call(FCMManager.class, "retrieveUUID");
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("generated-uuid", null);
        assertNotNull(stored);
        // Two calls give two messages, and both equal the value stored after the second call, so
        // that call reused the UUID instead of writing a new one.
        assertEquals(2, messages().size());
        assertEquals("FCMBridge.RegisterAdvertisingId: " + stored, messages().get(0).msg);
        assertEquals("FCMBridge.RegisterAdvertisingId: " + stored, lastMessage());
    }

    @Test
    public void sendNotificationPostsNotificationZeroThatOpensTheGame() throws Exception {
        call(FCMManager.class, "sendNotification", "Ocean Match", "Your lives are full");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Ocean Match", shadowOf(notification).getContentTitle());
        assertEquals("Your lives are full", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Expects the platform's default notification sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertNotNull(notification.getLargeIcon());
        // A tap must open the game's activity.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
