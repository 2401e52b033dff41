/*
 * Checks Battery against sticky ACTION_BATTERY_CHANGED broadcasts. The static getters must turn
 * level and status into a fraction and a state code. A registered callback must send Unity one
 * message per changed value, and none after it is unregistered.
 */
package com.garnevo.eclair.deviceinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    @Before
    public void setUp() {
        // Empties the shared message queue so takeMessage sees only this test's messages.
        UnityPlayer.clearMessages();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    private static void battery(int level, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Runs the main looper so receivers handle the broadcast before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void levelAndStateComeFromTheStickyBroadcast() {
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        // 57 over the fixed scale of 100 gives 0.57, and charging maps to 1.
        assertEquals(0.57f, Battery.GetBatteryLevel(), 0.0001f);
        assertEquals(1, Battery.GetBatteryState());
        // Status to state: not charging and discharging give 0, full gives 2, unknown gives -1.
        int[][] states = {
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0},
                {BatteryManager.BATTERY_STATUS_FULL, 2},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, -1},
        };
        for (int[] state : states) {
            battery(50, state[0]);
            assertEquals(state[1], Battery.GetBatteryState());
        }
    }

    @Test
    public void callbackSendsEachNewValueOnceUntilUnregistered() throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        Battery battery = new Battery();
        battery.RegisterCallback("Battery");
        // After registering, idling yields the current sticky values, 0.8 and charging, as the
        // first two messages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnBatteryLevelChange(0.8)", UnityPlayer.takeMessage(0));
        assertEquals("OnBatteryStateChange(1)", UnityPlayer.takeMessage(0));
        battery(79, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("OnBatteryLevelChange(0.79)", UnityPlayer.takeMessage(0));
        // The status stayed charging, so only the level message is sent.
        assertNull(UnityPlayer.takeMessage(0));
        battery(79, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("OnBatteryStateChange(2)", UnityPlayer.takeMessage(0));
        // The level stayed at 0.79, so only the state message is sent.
        assertNull(UnityPlayer.takeMessage(0));
        battery.UnregisterCallback();
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // After UnregisterCallback, a new broadcast sends nothing.
        assertNull(UnityPlayer.takeMessage(0));
    }
}
