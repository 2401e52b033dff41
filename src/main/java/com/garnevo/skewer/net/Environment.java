/*
 * Process-wide holder of the server endpoints, starting at production. setEndpoint replaces the
 * provider for all later callers, and each getter reads the current provider at call time, so a
 * stored URL does not follow a later switch.
 */
package com.garnevo.skewer.net;

import android.support.annotation.NonNull;

public class Environment {
    private static final String TAG = Environment.class.getSimpleName();
    /**
     * volatile so threads that read without the lock still see a provider set by setEndpoint.
     */
    private static volatile EndpointProvider endpoint = Endpoint.PRODUCTION;

    public static synchronized void setEndpoint(@NonNull EndpointProvider e) {
        endpoint = e;
    }

    @NonNull
    public static String getApiEndpoint() {
        return endpoint.getApiEndpoint();
    }

    @NonNull
    public static String getAuthEndpoint() {
        return endpoint.getAuthEndpoint();
    }

    @NonNull
    public static String getTokenEndpoint() {
        // Built by appending "/token" to the API endpoint, so it follows whichever provider is
        // set.
        return endpoint.getApiEndpoint() + "/token";
    }

    public enum Endpoint implements EndpointProvider {
        STAGING("https://api-platform-staging.example", "https://accounts-staging.example/oauth2/auth"),
        SANDBOX("https://api-platform-sandbox.example", "https://accounts-sandbox.example/oauth2/auth"),
        PRODUCTION("https://api-platform.example", "https://accounts.example/oauth2/auth");

        private final String apiEndpoint;
        private final String authEndpoint;

        Endpoint(String apiEndpoint, String authEndpoint) {
            this.apiEndpoint = apiEndpoint;
            this.authEndpoint = authEndpoint;
        }

        @Override
        public String getApiEndpoint() {
            return apiEndpoint;
        }

        @Override
        public String getAuthEndpoint() {
            return authEndpoint;
        }
    }

    public interface EndpointProvider {
        String getApiEndpoint();

        String getAuthEndpoint();
    }
}
