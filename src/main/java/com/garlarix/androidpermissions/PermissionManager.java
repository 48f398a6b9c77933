/*
 * Bridges Unity to Android runtime permissions for the activity in UnityPlayer.currentActivity,
 * reporting results as the strings PERMISSION_GRANTED or PERMISSION_DENIED through
 * UnitySendMessage. checkPermissions returns the state directly, and checkPermissionsAsync sends
 * the same answer to the check callback instead. requestPermission attaches a headless fragment
 * that asks in onStart, forwards the answer to the request callback and then removes itself.
 * Devices below API 23 are always reported as granted, because permissions there are granted at
 * install.
 */
package com.garlarix.androidpermissions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    private static final String LOG_TAG = PermissionManager.class.getSimpleName();

    /**
     * UnitySendMessage finds its target by name, so the Unity scene needs a GameObject with
     * exactly this name, holding methods named as in the two constants below.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT = "PermissionManager";

    private static final String UNITY_CALLBACK_CHECK = "permissionCheckCallbackInternal";
    private static final String UNITY_CALLBACK_REQUEST = "permissionRequestCallbackInternal";

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * The result callback only acts on a response carrying this code.
     */
    private static final int REQUEST_CODE = 1337;

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Checks that the given permission was granted.
     *
     * @param permissionName eg. `android.permission.ACCESS_FINE_LOCATION`
     */
    public static boolean checkPermissions(String permissionName) {
        // Below API 23 (M) there is no runtime prompt, so the method answers true without
        // consulting the package manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(LOG_TAG, "Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT + " < 23, permissions should be already granted");
            return true;
        }

        // When not serving an IPC call, checkCallingOrSelfPermission checks this app's own grant;
        // any other result falls through to false.
        if (getActivity().checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, permissionName + " is already granted");
            return true;
        }

        return false;
    }

    /**
     * Checks asynchronously that the given permission was granted.
     *
     * @param permissionName eg. `android.permission.ACCESS_FINE_LOCATION`
     */
    public static void checkPermissionsAsync(String permissionName) {
        // Each path sends exactly one message to the check callback and returns, mirroring
        // checkPermissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(LOG_TAG, "Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT + " < 23, permissions should be already granted");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                    UNITY_CALLBACK_CHECK, PERMISSION_GRANTED);
            return;
        }

        if (getActivity().checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, permissionName + " is already granted");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                    UNITY_CALLBACK_CHECK, PERMISSION_GRANTED);
            return;
        }

        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                UNITY_CALLBACK_CHECK, PERMISSION_DENIED);
    }

    /**
     * Asynchronously asks the user to grant the given permission.
     * This is done using a hack-ish basically invisible fragment,
     * and the results are sent to Unity's side.
     *
     * @param permissionName eg. `android.permission.ACCESS_FINE_LOCATION`
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("ValidFragment")
    public static void requestPermission(final String permissionName) {

        // Pre-M requests are answered as granted with no prompt; the else branch keeps the
        // fragment code from running on those devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(LOG_TAG, "Requesting permission on < 23 device, ignoring request");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                    UNITY_CALLBACK_REQUEST, PERMISSION_GRANTED);
        }

        else {
            Log.i(LOG_TAG, "Requesting permission " + permissionName);

            // Declared outside the try so the catch block can detach it if adding it failed part
            // way.
            Fragment permissionFragment = null;
            // This is the platform FragmentManager, matching the android.app.Fragment used below;
            // a support-library fragment would not fit here.
            final FragmentManager manager = getActivity().getFragmentManager();

            try {
                permissionFragment = new Fragment() {

                    @Override
                    public void onStart() {
                        // The request is issued once the fragment is started and attached to the
                        // activity; onStart runs again each time the activity restarts, so a
                        // pending request can be repeated until the fragment is removed.
                        super.onStart();
                        String[] permissions = new String[]{ permissionName };
                        this.requestPermissions(permissions, REQUEST_CODE);
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // A response with a foreign code is only logged, and the fragment stays
                        // attached.
                        if (requestCode != REQUEST_CODE) {
                            Log.i(LOG_TAG, "Received response for invalid requestCode " + requestCode + " instead of " + REQUEST_CODE);
                        } else {
                            // Only the first entry is read because exactly one permission was
                            // requested; an empty array, as when the prompt is cancelled, counts
                            // as denied.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                Log.i(LOG_TAG, permissionName + " " + PERMISSION_GRANTED);
                                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                                        UNITY_CALLBACK_REQUEST, PERMISSION_GRANTED);
                            } else {
                                Log.i(LOG_TAG, permissionName + " " + PERMISSION_DENIED);
                                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                                        UNITY_CALLBACK_REQUEST, PERMISSION_DENIED);
                            }

                            // Removing the fragment after the answer stops a later onStart from
                            // prompting again.
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.remove(this);
                            transaction.commit();
                        }
                    }
                };

                FragmentTransaction transaction = manager.beginTransaction();
                // Container id 0 attaches the fragment without any view. commit only schedules the
                // transaction, so onStart and the prompt follow later on the main thread.
                transaction.add(0, permissionFragment);
                transaction.commit();

            } catch (Exception e) {
                // Any exception, for instance IllegalStateException when committing after the
                // activity saved its state, is reported to Unity as a denial so the caller still
                // receives an answer.
                Log.w(LOG_TAG, String.format("Unable to request permission: %s", e.getMessage()));
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT,
                        UNITY_CALLBACK_REQUEST, PERMISSION_DENIED);

                // isAdded stops the code from removing a fragment that never reached the activity.
                if (permissionFragment != null && permissionFragment.isAdded()) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(permissionFragment);
                    transaction.commit();
                }
            }
        }
    }
}
