/*
 * Reads the device's battery charge and charging state from the sticky battery-changed broadcast
 * and passes them to Unity. The two static getters take a one-off reading. RegisterCallback adds a
 * receiver whose broadcasts go to OnBatteryCallback, which sends a Unity message to the named
 * object only when the level or state differs from the last one sent. States map to 1 for
 * charging, 0 for discharging or not charging, 2 for full, and -1 for anything else.
 */
package com.garnevo.eclair.deviceinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class Battery
{
    /**
     * Name of the Unity object that receives messages; while it is empty OnBatteryCallback
     * computes values but sends nothing.
     */
    String callbackObjectName = "";
    /**
     * Last state sent. Because -1 is also the code for an unknown status, a first broadcast with
     * an unknown status sends no state message.
     */
    int prevState=-1;
    /**
     * Last level fraction sent; starting at 0.0 means any nonzero first reading is sent.
     */
    float prevBatteryLevel=0.0f;
    public static int GetBatteryState(){
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call just returns the current sticky
        // battery intent.
        Intent batteryStatus = context.registerReceiver(null, filter);
        int nowState = -1;
        switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                nowState = 1;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                nowState = 0;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                nowState = 2;
                break;
            default:
                nowState = -1;
                break;
        }
        return nowState;
    }

    public static float GetBatteryLevel() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, filter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast avoids integer division: 57 / 100 would give 0, while 57 / 100f gives
        // 0.57.
        return level / (float)scale;
    }

    public void RegisterCallback(String objectName) {
        this.callbackObjectName = objectName;
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Resetting here makes the first broadcast after registering send fresh values, even after
        // an earlier registration.
        prevState=-1;
        prevBatteryLevel=0.0f;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For a sticky broadcast, registering also delivers the current battery intent, so
        // onReceive runs soon after this call.
        context.registerReceiver(mBroadcastReceiver, filter);
    }

    public void UnregisterCallback(){
        // Only the target name is cleared; the receiver stays registered and OnBatteryCallback
        // skips sending.
        callbackObjectName = "";
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                OnBatteryCallback(intent);
            }
        }
    };

    private void OnBatteryCallback(Intent intent){
        // Defaults here are 0 rather than the -1 used by GetBatteryLevel, so missing extras give 0
        // / 0f, which is NaN.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        float batteryLevel = level / (float)scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int nowState = -1;

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                nowState = 1;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                nowState = 0;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                nowState = 2;
                break;
            default:
                nowState = -1;
                break;
        }
        // While unregistered the previous values are not updated, and RegisterCallback resets them
        // anyway.
        if(!callbackObjectName.isEmpty()) {
            // Exact float comparison, so each step of the reported level counts, e.g. 57 to 58 out
            // of 100 sends "0.58".
            if (prevBatteryLevel != batteryLevel) {
                UnityPlayer.UnitySendMessage(callbackObjectName, "OnBatteryLevelChange", String.valueOf(batteryLevel));
                prevBatteryLevel = batteryLevel;
            }

            if (prevState != nowState) {
                UnityPlayer.UnitySendMessage(callbackObjectName, "OnBatteryStateChange", String.valueOf(nowState));
                prevState = nowState;
            }
        }
    }
}
