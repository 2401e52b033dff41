/*
 * Singleton that checks whether the app currently holds camera or external-storage-write
 * permission and reports the answer to a Unity object as a message. It only checks and never asks
 * the user. Unity calls the static ForUnity methods: first initializeForUnity to record the object
 * name, then checkPermissionForUnity with an integer type code. The boolean returned says whether
 * a check ran; the grant result travels only in the OnCheckPermissionSuccess or
 * OnCheckPermissionFailed message.
 */
package com.garnevo.lib.permissioncontroller;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionControl {
    /**
     * Created lazily in getInstance without synchronization.
     */
    private static PermissionControl instance;
    private boolean isInitialized;
    private String sendObjectName;

    private PermissionControl() {
    }

    public static PermissionControl getInstance() {
        if (instance == null) {
            instance = new PermissionControl();
        }
        return instance;
    }

    /**
     * Maps the integer codes sent from Unity, 0 for camera and 1 for external storage write, to
     * permissions.
     */
    private enum PermissionType {
        CAMERA(0),
        WRITE_EXTERNAL_STORAGE(1);

        private final int type;

        PermissionType(final int newType) {
            type = newType;
        }

        public static PermissionType fromType(final int type) {
            for (PermissionType permissionType : PermissionType.values()) {
                if (permissionType.type == type) {
                    return permissionType;
                }
            }
            // An unrecognised code, e.g. 5, throws here, so checkPermission throws instead of
            // returning false.
            throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    public void initialize(final String unitySendObjectName) {
        // The first name given wins; later initialize calls keep the original object name.
        if (isInitialized) {
            return;
        }
        sendObjectName = unitySendObjectName;
        isInitialized = true;
    }

    private void sendMessageToUnity(final String method, final String message) {
        // Before initialize the result is logged as an error and no message is sent.
        if (sendObjectName == null) {
            Log.e("XFlagControl", "sendObjectName is none");
            return;
        }
        UnityPlayer.UnitySendMessage(sendObjectName, method, message);
    }

    public boolean checkPermission(final int type) {
        final String permission = getPermissionName(type);
        final Activity activity = UnityPlayer.currentActivity;
        // Without a current Unity activity no check is made, no message is sent, and false is
        // returned.
        if (permission == null || activity == null) {
            return false;
        }
        final boolean isGranted = ContextCompat.checkSelfPermission(
            activity.getApplicationContext(), permission) ==
            PackageManager.PERMISSION_GRANTED;
        // The grant result goes out by message; returning true only means a check happened.
        onCheckPermissionFinished(isGranted);
        return true;
    }

    private String getPermissionName(final int type) {
        switch (PermissionType.fromType(type)) {
            case CAMERA:
                return android.Manifest.permission.CAMERA;
            case WRITE_EXTERNAL_STORAGE:
                return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                return null;
        }
    }

    private void onCheckPermissionFinished(final boolean isGranted) {
        if (isGranted) {
            sendMessageToUnity("OnCheckPermissionSuccess", "Success");
        } else {
            sendMessageToUnity("OnCheckPermissionFailed", "Failed");
        }
    }

    public static void LogDebug(final String message) {
        Log.d("PermissionControl", message);
    }

    public static void initializeForUnity(final String pluginObjectName) {
        LogDebug("call initializeForUnity");
        getInstance().initialize(pluginObjectName);
    }

    public static boolean checkPermissionForUnity(final int type) {
        LogDebug("call checkPermissionForUnity");
        return getInstance().checkPermission(type);
    }
}
