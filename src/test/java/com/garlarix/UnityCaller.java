package com.garlarix;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

/** Unity's side for the tests and the example: starts the game's activity and calls the bridges by name. */
public final class UnityCaller {
    private UnityCaller() {
    }

    /** Builds and resumes UnityPlayerActivity and makes it UnityPlayer.currentActivity. */
    public static ActivityController<UnityPlayerActivity> startGame() {
        // setup() creates, starts and resumes the activity and makes it visible.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Set on every start, so no test reuses an earlier test's activity.
        UnityPlayer.currentActivity = game.get();
        return game;
    }

    /** Calls a static bridge method by class and method name, private ones too, as Unity does. */
    public static Object call(Class<?> bridge, String methodName, Object... args) throws Exception {
        for (Method method : bridge.getDeclaredMethods()) {
            // Matches by name and argument count only. Among overloads with the same count, the
            // first in getDeclaredMethods order wins, and that order is unspecified.
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // A null receiver allows only static methods. Exceptions come back wrapped in
                // InvocationTargetException.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(bridge.getName() + "." + methodName);
    }

    /** What UnitySendMessage received so far, each as "GameObject.method: message". */
    public static List<ShadowLog.LogItem> messages() {
        return ShadowLog.getLogsForTag("UnitySendMessage");
    }

    public static String lastMessage() {
        List<ShadowLog.LogItem> messages = messages();
        // null when nothing has been sent yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).msg;
    }
}
