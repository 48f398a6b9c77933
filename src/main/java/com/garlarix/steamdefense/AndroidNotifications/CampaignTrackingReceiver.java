/*
 * Captures the install referrer broadcast and hands it to Unity on demand. onReceive stores the
 * referrer extra in a static field, and checkReferrer later sends it to the Unity object
 * "AnalyticsStartup" by way of its "InstallReferrer" method. The value exists only in memory and
 * lasts as long as the process.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final String TAG = "Unity";
    public static final String UnityObject = "AnalyticsStartup";
    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored and leave the stored referrer untouched.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Bundle extras = intent.getExtras();
            Log.e(TAG, "ref: " + extras.getString("referrer"));
            // A later referrer broadcast overwrites the earlier value.
            referrer = extras.getString("referrer");
        }
    }

    public static void checkReferrer() {
        Log.e(TAG, "ref is " + referrer);
        // When no referrer was recorded Unity receives an empty string, so it always gets a reply.
        if (referrer != null) {
            UnityPlayer.UnitySendMessage(UnityObject, "InstallReferrer", referrer);
        } else {
            UnityPlayer.UnitySendMessage(UnityObject, "InstallReferrer", "");
        }
    }
}
