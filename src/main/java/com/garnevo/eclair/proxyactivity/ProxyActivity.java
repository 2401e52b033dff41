/*
 * Activity that forwards its lifecycle events, permission results and activity results to one
 * static IAndroidCallbacks handler set through SetCallback. The handler is shared by every
 * instance of this activity. For lifecycle methods the framework's super call runs first and the
 * handler runs second. When no handler is set, events reach only the framework.
 */
package com.garnevo.eclair.proxyactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ProxyActivity extends Activity {
    /**
     * Static, so it must be set before the activity is created for onCreate to reach it, and
     * replacing it affects running instances too.
     */
    private static IAndroidCallbacks callback;
    public static void SetCallback(IAndroidCallbacks callback) {
        ProxyActivity.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity requires super.onCreate to be called, otherwise the framework throws, so it
        // precedes the handler.
        super.onCreate(savedInstanceState);
        if (callback != null) {
            callback.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callback != null) {
            callback.onDestroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (callback != null) {
            callback.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (callback != null) {
            callback.onStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (callback != null) {
            callback.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (callback != null) {
            callback.onPause(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback != null) {
            callback.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback != null) {
            callback.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
