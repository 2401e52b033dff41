/*
 * Checks PermissionControl's Unity entry points. It covers which permission each type number
 * checks, and that the outcome reaches Unity as a message while the call returns true. It also
 * covers that with no current activity the check returns false and sends nothing.
 */
package com.garnevo.lib.permissioncontroller;

import android.Manifest;
import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionControlTest {
    @Before
    public void setUp() throws Exception {
        // The singleton is cleared by reflection before each test, so initializeForUnity starts
        // from scratch and no state carries over between tests.
        Field instance = PermissionControl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.clearMessages();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        PermissionControl.initializeForUnity("Permission");
    }

    @Test
    public void cameraCheckFollowsTheGrant() throws Exception {
        // The call returns true even though the camera is not granted; the outcome comes only in
        // the message.
        assertTrue(PermissionControl.checkPermissionForUnity(0));
        assertEquals("OnCheckPermissionFailed(Failed)", UnityPlayer.takeMessage(0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionControl.checkPermissionForUnity(0));
        assertEquals("OnCheckPermissionSuccess(Success)", UnityPlayer.takeMessage(0));
    }

    @Test
    public void typeSelectsThePermissionAndNeedsAnActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Type 1 checks WRITE_EXTERNAL_STORAGE.
        assertTrue(PermissionControl.checkPermissionForUnity(1));
        assertEquals("OnCheckPermissionSuccess(Success)", UnityPlayer.takeMessage(0));
        try {
            // Type 2 is unknown and throws IllegalArgumentException.
            PermissionControl.checkPermissionForUnity(2);
            fail("an unknown type is refused");
        } catch (IllegalArgumentException expected) {
            // Runs only after that exception. With no activity, the check returns false and sends
            // no message.
            UnityPlayer.currentActivity = null;
            assertFalse(PermissionControl.checkPermissionForUnity(0));
            assertNull(UnityPlayer.takeMessage(0));
        }
    }
}
