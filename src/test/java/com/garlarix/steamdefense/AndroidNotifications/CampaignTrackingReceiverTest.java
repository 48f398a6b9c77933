/*
 * Checks that checkReferrer sends Unity the referrer taken from an install-referrer broadcast, or
 * an empty string when none has arrived.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import static android.os.Looper.getMainLooper;
import static com.garlarix.UnityCaller.call;
import static com.garlarix.UnityCaller.lastMessage;
import static com.garlarix.UnityCaller.startGame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingReceiverTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = startGame().get();
        // referrer is static, so it outlives each test's activity; clearing it here keeps an
        // earlier test's broadcast from leaking in.
        CampaignTrackingReceiver.referrer = null;
    }

    @Test
    public void checkReferrerSendsTheReferrerThatPlayBroadcast() throws Exception {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store"));
        // Delivers the broadcast to the receiver before the referrer is read.
        shadowOf(getMainLooper()).idle();
        call(CampaignTrackingReceiver.class, "checkReferrer");
        assertEquals("AnalyticsStartup.InstallReferrer: utm_source=store", lastMessage());
    }

    @Test
    public void checkReferrerSendsAnEmptyStringBeforeAnyReferrer() throws Exception {
        call(CampaignTrackingReceiver.class, "checkReferrer");
        // Nothing follows the colon, because no referrer was broadcast.
        assertEquals("AnalyticsStartup.InstallReferrer: ", lastMessage());
    }
}
