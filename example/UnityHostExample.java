/*
 * Drives the plug-in through one session under Robolectric, in the order a game would call it: set
 * the current activity, initialize the account side, check permissions, read and watch the
 * battery, relay activity events, then sign in, back up, restore and sign out. A server object
 * built with the same client id and secret answers the account and backup calls. A browser object
 * answers the login page. Each call's return value is printed, while the asynchronous answers
 * travel through UnityPlayer's shared message queue.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.garnevo.eclair.deviceinfo.Battery;
import com.garnevo.eclair.proxyactivity.IAndroidCallbacks;
import com.garnevo.eclair.proxyactivity.ProxyActivity;
import com.garnevo.lib.permissioncontroller.PermissionControl;
import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.unity.platformwrapper.XFlagControl;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;
import standin.BrowserStandIn;
import standin.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a Unity host session. It calls the plug-in as a game's scripts would and prints
 * every message that Unity receives. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The client id and the secret go both to the server and to initializeFromUnity, so the two
     * sides hold the same values.
     */
    private static final String CLIENT_ID = "example-game";
    private static final byte[] CLIENT_SECRET = "example-client-secret".getBytes(StandardCharsets.UTF_8);
    private static final String REDIRECT_SCHEME = "com.garnevo.skewer.account";
    /**
     * Passed only to initializeFromUnity, together with the 10 and 30 that follow it.
     */
    private static final int SANDBOX = 2;

    @Test
    public void runUnityHostSession() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the server when the session ends, also when a call throws.
        try (ServerStandIn server = new ServerStandIn(CLIENT_ID, CLIENT_SECRET)) {
            server.addUser("player-1", "player-1@mail.example");
            BrowserStandIn browser = new BrowserStandIn(application);
            AndroidHost host = new AndroidHost(browser);
            // Plug-in calls take their activity from UnityPlayer.currentActivity, so it is set
            // before any of them. PermissionControlTest shows that a check with no activity
            // returns false.
            UnityPlayer.currentActivity = host.launch(Activity.class);

            XFlagControl.initializeFromUnity("XFlagObject", CLIENT_ID, REDIRECT_SCHEME, CLIENT_SECRET, SANDBOX, 10, 30);
            // Points the SDK's endpoints at the server before the first request, which is the
            // sign-in.
            Environment.setEndpoint(server);
            print("checkInitializeFromUnity", XFlagControl.checkInitializeFromUnity());

            PermissionControl.initializeForUnity("PermissionObject");
            // The camera is not granted yet, so the check reports Failed to Unity. After the grant
            // below, the same call reports Success.
            print("checkPermissionForUnity(0)", PermissionControl.checkPermissionForUnity(0));
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
            print("checkPermissionForUnity(0) after the grant", PermissionControl.checkPermissionForUnity(0));

            // The broadcast is sticky, so the static getters read it without a receiver: level 57
            // over scale 100 gives 0.57, and charging gives state 1, as BatteryTest checks.
            application.sendStickyBroadcast(batteryChanged(57, BatteryManager.BATTERY_STATUS_CHARGING));
            print("GetBatteryLevel", Battery.GetBatteryLevel());
            print("GetBatteryState", Battery.GetBatteryState());
            Battery battery = new Battery();
            battery.RegisterCallback("BatteryObject");
            application.sendStickyBroadcast(batteryChanged(56, BatteryManager.BATTERY_STATUS_DISCHARGING));
            // Runs the queued main-looper work, so the registered callback handles the 56
            // discharging broadcast before it is unregistered.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            battery.UnregisterCallback();
            print("UnregisterCallback", "done");

            // Set before the proxy is built, so its onCreate is already relayed.
            ProxyActivity.SetCallback(new PrintingCallbacks());
            // setup() runs create, start and resume, and the relay prints each of them.
            ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class).setup();
            // Prints "onRequestPermissionsResult 1 [android.permission.CAMERA] [0]".
            proxy.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0});
            // Prints "onActivityResult 2 -1 photo", since RESULT_OK is -1.
            shadowOf(proxy.get()).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("picked", "photo"));
            proxy.pause().stop().destroy();

            // The browser must know which user to sign in as before the request opens the login
            // page.
            browser.signInAs("player-1");
            print("requestSignInFromUnity", XFlagControl.requestSignInFromUnity("en", "US"));
            // Lets the sign-in flow run to its end, up to the 30000 limit, so the checks below see
            // its outcome.
            host.settle(30000);
            print("checkSignInFromUnity", XFlagControl.checkSignInFromUnity());
            print("requestGetUserIdFromUnity", XFlagControl.requestGetUserIdFromUnity());
            print("requestGetAccountIdFromUnity", XFlagControl.requestGetAccountIdFromUnity());

            // the backup answers come on another thread: wait for each before the next call
            UnityPlayer.clearMessages();
            print("requestUploadFromUnity", XFlagControl.requestUploadFromUnity("game-user-1", "saved game: stage 3, 1200 coins"));
            UnityPlayer.takeMessage(10000);
            print("requestRestoreFromUnity", XFlagControl.requestRestoreFromUnity());
            UnityPlayer.takeMessage(10000);

            print("requestSignOutFromUnity", XFlagControl.requestSignOutFromUnity());
            print("checkSignInFromUnity", XFlagControl.checkSignInFromUnity());
        }
    }

    /**
     * The scale is fixed at 100, so the level reads as a percentage: batteryChanged(56, ...)
     * becomes 0.56.
     */
    private static Intent batteryChanged(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * For example, print("GetBatteryLevel", 0.57f) writes "Unity -> GetBatteryLevel: 0.57".
     */
    private static void print(String call, Object result) {
        System.out.println("Unity -> " + call + ": " + result);
    }

    /** Unity's side of the activity relay: prints each event. */
    private static class PrintingCallbacks implements IAndroidCallbacks {
        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            print("relay", "onCreate");
        }

        @Override
        public void onDestroy(Activity activity) {
            print("relay", "onDestroy");
        }

        @Override
        public void onStart(Activity activity) {
            print("relay", "onStart");
        }

        @Override
        public void onStop(Activity activity) {
            print("relay", "onStop");
        }

        @Override
        public void onResume(Activity activity) {
            print("relay", "onResume");
        }

        @Override
        public void onPause(Activity activity) {
            print("relay", "onPause");
        }

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            print("relay", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            print("relay", "onActivityResult " + requestCode + " " + resultCode + " " + data.getStringExtra("picked"));
        }
    }
}
