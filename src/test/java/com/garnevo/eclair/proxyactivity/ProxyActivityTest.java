/*
 * Checks that ProxyActivity forwards its lifecycle and its permission and activity results to the
 * callback set with SetCallback, in the order they happen. It also checks that with a null
 * callback the same run forwards nothing and does not fail.
 */
package com.garnevo.eclair.proxyactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    /**
     * Each relayed event is appended here, so the final list shows order as well as content.
     */
    private final List<String> events = new ArrayList<>();

    private void runProxy() {
        // setup() drives create, start and resume.
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class).setup();
        // Called directly on the activity with request code 5, one permission "p" and result -1.
        proxy.get().onRequestPermissionsResult(5, new String[] {"p"}, new int[] {-1});
        // Delivered through Robolectric's shadow as the result of request 6, with RESULT_OK.
        shadowOf(proxy.get()).callOnActivityResult(6, Activity.RESULT_OK, new Intent("picked"));
        // Ends the lifecycle so pause, stop and destroy are relayed.
        proxy.pause().stop().destroy();
    }

    @Test
    public void lifecycleAndResultsAreRelayed() {
        ProxyActivity.SetCallback(new IAndroidCallbacks() {
            @Override
            public void onCreate(Activity activity, Bundle savedInstanceState) {
                events.add("create");
            }

            @Override
            public void onDestroy(Activity activity) {
                events.add("destroy");
            }

            @Override
            public void onStart(Activity activity) {
                events.add("start");
            }

            @Override
            public void onStop(Activity activity) {
                events.add("stop");
            }

            @Override
            public void onResume(Activity activity) {
                events.add("resume");
            }

            @Override
            public void onPause(Activity activity) {
                events.add("pause");
            }

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                events.add("permissions " + requestCode + " " + permissions[0] + " " + grantResults[0]);
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                events.add("result " + requestCode + " " + resultCode + " " + data.getAction());
            }
        });
        runProxy();
        // RESULT_OK shows as -1 and the intent action as picked. Both results land between resume
        // and pause.
        assertEquals(Arrays.asList("create", "start", "resume", "permissions 5 p -1", "result 6 -1 picked",
                "pause", "stop", "destroy"), events);

        // SetCallback(null) clears the relay, so the second run must record nothing and throw
        // nothing.
        ProxyActivity.SetCallback(null);
        events.clear();
        runProxy();
        assertEquals(0, events.size());
    }
}
