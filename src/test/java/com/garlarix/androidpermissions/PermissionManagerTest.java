/*
 * Checks PermissionManager's three bridge calls on a fresh game activity per test.
 * checkPermissions returns a boolean directly, while checkPermissionsAsync and requestPermission
 * answer through a Unity message to PermissionManager with PERMISSION_GRANTED or
 * PERMISSION_DENIED. A request is answered by idling the main looper, feeding a result into the
 * dialog activity it started, idling again, and then checking that no fragment is left behind.
 */
package com.garlarix.androidpermissions;

import static android.os.Looper.getMainLooper;
import static com.garlarix.UnityCaller.call;
import static com.garlarix.UnityCaller.lastMessage;
import static com.garlarix.UnityCaller.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * Kept as a controller so a test can drive the lifecycle, as the saved-state test does.
     */
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        game = startGame();
    }

    @Test
    public void checkPermissionsIsTrueOnlyOnceGranted() throws Exception {
        // False until the shadow application grants the permission, true right after.
        assertEquals(false, call(PermissionManager.class, "checkPermissions", CAMERA));
        shadowOf(game.get().getApplication()).grantPermissions(CAMERA);
        assertEquals(true, call(PermissionManager.class, "checkPermissions", CAMERA));
    }

    @Test
    public void checkPermissionsAsyncAnswersDeniedThenGranted() throws Exception {
        call(PermissionManager.class, "checkPermissionsAsync", CAMERA);
        // The Unity log line reads "GameObject.method: message".
        assertEquals("PermissionManager.permissionCheckCallbackInternal: PERMISSION_DENIED", lastMessage());
        shadowOf(game.get().getApplication()).grantPermissions(CAMERA);
        call(PermissionManager.class, "checkPermissionsAsync", CAMERA);
        assertEquals("PermissionManager.permissionCheckCallbackInternal: PERMISSION_GRANTED", lastMessage());
    }

    @Test
    public void requestPermissionSendsThePlayersAnswerAndRemovesTheFragment() throws Exception {
        assertEquals("PermissionManager.permissionRequestCallbackInternal: PERMISSION_GRANTED",
                requestAndAnswer(answer(PackageManager.PERMISSION_GRANTED)));
        assertEquals("PermissionManager.permissionRequestCallbackInternal: PERMISSION_DENIED",
                requestAndAnswer(answer(PackageManager.PERMISSION_DENIED)));
        // An interrupted request comes back with no results.
        assertEquals("PermissionManager.permissionRequestCallbackInternal: PERMISSION_DENIED",
                requestAndAnswer(null));
    }

    @Test
    public void requestPermissionAfterTheStateIsSavedAnswersDenied() throws Exception {
        // Takes the activity past onSaveInstanceState; with no idle or dialog, DENIED is expected
        // to arrive at once.
        game.pause().stop().saveInstanceState(new Bundle());
        call(PermissionManager.class, "requestPermission", CAMERA);
        assertEquals("PermissionManager.permissionRequestCallbackInternal: PERMISSION_DENIED", lastMessage());
    }

    private String requestAndAnswer(Intent answer) throws Exception {
        Activity activity = game.get();
        call(PermissionManager.class, "requestPermission", CAMERA);
        // Lets the posted request start the dialog activity before it is fetched.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
        // Delivers the answer to the bridge before its reply and fragments are checked.
        shadowOf(getMainLooper()).idle();
        // The bridge's fragment must be gone once it has answered, so repeated requests leave none
        // behind.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        return lastMessage();
    }

    private static Intent answer(int result) {
        // Parallel arrays as the permission dialog returns them: index 0 names the camera and
        // holds its result.
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
    }
}
