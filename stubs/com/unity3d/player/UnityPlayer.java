// Stand-in for Unity's UnityPlayer: Unity is an engine and is not rebuilt here. It holds the game's
// activity and logs, under the tag "UnitySendMessage", each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + ": " + message);
    }
}
