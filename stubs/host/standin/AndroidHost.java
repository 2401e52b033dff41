/*
 * Stand-in for Android's activity manager under Robolectric (the device's part, not the
 * project's code). Robolectric records the activities that the code starts but launches none:
 * this host launches each one as a device would (one stack, the top resumed, the others stopped,
 * CLEAR_TOP|SINGLE_TOP handing a new intent to the activity already there, the browser stand-in
 * for web pages), and hands each finished activity's result back to the one that asked for it.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.LinkedList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Task caller;
        final int requestCode;

        Task(ActivityController<? extends Activity> controller, Task caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final LinkedList<Task> stack = new LinkedList<>(); // the first is on top
    private final BrowserStandIn browser;

    public AndroidHost(BrowserStandIn browser) {
        this.browser = browser;
    }

    /** Launches the first activity, as the launcher does. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        stack.push(new Task(controller, null, -1));
        return controller.get();
    }

    /**
     * Launches what the activities start and closes what they finish, until only the first
     * activity is left.
     */
    public void settle(long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity top = shadowOf(stack.getFirst().controller.get());
            ShadowActivity.IntentForResult started = top.getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                start(started.intent, started.requestCode);
            } else if (stack.getFirst().controller.get().isFinishing()) {
                finishTop();
            } else if (stack.size() == 1) {
                return;
            } else if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("still running: " + stack.getFirst().controller.get());
            } else {
                Thread.sleep(10);
            }
        }
    }

    private void start(Intent intent, int requestCode) throws Exception {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (resolved.activityInfo.packageName.equals(BrowserStandIn.PACKAGE)) {
            stack.getFirst().controller.pause().stop();
            Intent redirect = browser.open(intent);
            if (redirect == null) {
                // the user leaves the browser: the activity below comes back
                stack.getFirst().controller.restart().resume();
            } else {
                start(redirect, -1);
            }
            return;
        }
        Class<? extends Activity> activityClass =
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        int singleTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if ((intent.getFlags() & singleTop) == singleTop) {
            for (Task task : stack) {
                if (task.controller.get().getClass() == activityClass) {
                    while (stack.getFirst() != task) {
                        stack.pop().controller.pause().stop().destroy();
                    }
                    task.controller.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        Task caller = stack.getFirst();
        caller.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        caller.controller.stop();
        stack.push(new Task(controller, caller, requestCode));
    }

    private void finishTop() {
        Task finished = stack.pop();
        ShadowActivity shadow = shadowOf(finished.controller.get());
        finished.controller.pause().stop().destroy();
        Task below = stack.getFirst();
        below.controller.restart();
        if (finished.caller == below && finished.requestCode >= 0) {
            shadowOf(below.controller.get()).callOnActivityResult(
                    finished.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        below.controller.resume();
    }
}
