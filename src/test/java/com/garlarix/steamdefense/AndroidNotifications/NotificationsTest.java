/*
 * Checks the Notifications bridge. initialize must log "Init", then log again from the UI thread
 * once the main looper runs. sendNotification must leave only the newest of several scheduled
 * alarms, and firing it must post notification 0 with that call's title, text and time.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import static android.os.Looper.getMainLooper;
import static com.garlarix.UnityCaller.call;
import static com.garlarix.UnityCaller.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = startGame().get();
    }

    @Test
    public void initializeRunsOnTheUiThread() throws Exception {
        call(Notifications.class, "initialize");
        // The second log line appears only after the looper runs the UI-thread work.
        shadowOf(getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Notifications");
        assertEquals("Init", logs.get(0).msg);
        assertEquals("Running in ui thread...", logs.get(1).msg);
    }

    @Test
    public void sendNotificationKeepsOnlyTheLastAlarmWhichPostsItsOwnText() throws Exception {
        long first = System.currentTimeMillis() + 60_000;
        // Two trigger times 60,000 ms apart, so the alarm kept shows which call won.
        long second = first + 60_000;
        call(Notifications.class, "sendNotification", first, "Tide", "Come back at high tide");
        call(Notifications.class, "sendNotification", second, "Storm", "Harbour closed");

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // The second call replaced the first alarm instead of adding one.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
        assertEquals(second, scheduled.get(0).triggerAtTime);
        // Fires the remaining alarm by hand; the idle below delivers it.
        scheduled.get(0).operation.send();
        shadowOf(getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Storm", shadowOf(notification).getContentTitle());
        assertEquals("Harbour closed", shadowOf(notification).getContentText());
        // The notification's time is the alarm's trigger time, for example now + 120,000 ms.
        assertEquals(second, notification.when);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The small icon is the drawable named "app_icon", found by name in the app's package.
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
