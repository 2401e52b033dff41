/*
 * Holds the OAuth settings for one client: authorization and token endpoints taken from
 * Environment, the client id, the redirect URI and a space-separated scope string. A builder
 * gathers the values, always starting with the openid scope. retrieveConfig turns the endpoints
 * into an AppAuth service configuration with no network discovery.
 */
package com.garnevo.skewer.account.internal;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.garnevo.skewer.net.Environment;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthorizationServiceConfiguration;

/*
 * Identity Provider class that has all the required information for issuing oauth2 request
 */
@Keep
public class IdentityProvider {

    // OAuth end points
    private Uri authEndpoint;
    private Uri tokenEndpoint;
    private Uri registrationEndpoint;

    // client id
    private String clientId;

    // redirect URI
    private Uri redirectUri;

    // scopes
    private String scope;

    @Keep
    public static class Builder {
        private Uri authEndpoint;
        private Uri tokenEndpoint;
        private Uri registrationEndpoint;
        private String clientId;
        private Uri redirectUri;
        private List<String> scopes;

        public Builder() {
            // openid always comes first: adding "profile" later gives the scope "openid profile".
            addScopes("openid");

            // The endpoints are read from Environment when the builder is created and have no
            // setters, so they follow the environment active at that moment.
            authEndpoint = Uri.parse(Environment.getAuthEndpoint());
            tokenEndpoint = Uri.parse(Environment.getTokenEndpoint());
        }

        @NonNull
        public IdentityProvider build() {
            return new IdentityProvider(this);
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = Uri.parse(redirectUri);
            return this;
        }

        public Builder addScopes(String scope) {
            getScopes().add(scope);
            return this;
        }

        public Builder addScopes(List<String> scopes) {
            getScopes().addAll(scopes);
            return this;
        }

        /**
         * Creates the list lazily; the builder constructor always adds openid, so the list is
         * non-null when the IdentityProvider constructor joins it.
         */
        private synchronized List<String> getScopes() {
            if (scopes == null) {
                scopes = new ArrayList<>();
            }
            return scopes;
        }
    }

    @VisibleForTesting
    IdentityProvider(Builder builder) {
        authEndpoint = builder.authEndpoint;
        tokenEndpoint = builder.tokenEndpoint;
        registrationEndpoint = builder.registrationEndpoint;
        clientId = builder.clientId;
        redirectUri = builder.redirectUri;
        // Scopes are joined with single spaces, and duplicates are kept in the order they were
        // added.
        scope = TextUtils.join(" ", builder.scopes);
    }

    @Nullable
    public Uri getAuthEndpoint() {
        return authEndpoint;
    }

    @NonNull
    public Uri getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    @NonNull
    public Uri getRedirectUri() {
        return redirectUri;
    }

    @NonNull
    public String getScope() {
        return scope;
    }

    /**
     * Runs the callback before this method returns, so code that follows the call in login has
     * already seen the configuration.
     */
    public void retrieveConfig(AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveCallback) {
        retrieveCallback.onFetchConfigurationCompleted(
                new AuthorizationServiceConfiguration(
                        authEndpoint,
                        tokenEndpoint,
                        registrationEndpoint),
                null); // configuration is built locally, so no exception
    }
}
