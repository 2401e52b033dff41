/*
 * Lazily creates one OkHttpClient on the first call and returns that same instance to every later
 * caller; synchronized so concurrent first calls cannot create two.
 */
package com.garnevo.skewer.net;

import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static final String TAG = HttpClientProvider.class.getSimpleName();
    private static OkHttpClient sharedClient = null;

    public static synchronized OkHttpClient getSharedHttpClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient();
        }
        return sharedClient;
    }

}
