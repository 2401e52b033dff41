/*
 * Declares the eight events ProxyActivity forwards: six lifecycle steps plus the permission result
 * and the activity result, each with the activity it came from.
 */
package com.garnevo.eclair.proxyactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the events that ProxyActivity relays. Unity's side implements it.
 */
public interface IAndroidCallbacks {
    /**
     * ProxyActivityTest expects the order create, start, resume, then the results, then pause,
     * stop, destroy.
     */
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onDestroy(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
