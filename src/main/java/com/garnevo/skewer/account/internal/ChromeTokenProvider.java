/*
 * Runs an OAuth authorization-code login in a Custom Tab and then exchanges the returned code for
 * an ID token. login gets a locally built service configuration from the identity provider, builds
 * an authorization request with a language hint and launches the browser. The redirect comes back
 * through the PendingIntent that the caller's callback supplies. The caller then hands the
 * AuthorizationResponse to exchangeToken, which adds a signed JWT client assertion, posts the form
 * over OkHttp and reports an account or an error to the callback. Client info must be set on the
 * builder before build, and close disposes the authorization service.
 */
package com.garnevo.skewer.account.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import com.garnevo.skewer.account.R;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.account.internal.jwt.ExchangeTokenResponse;
import com.garnevo.skewer.account.internal.jwt.JwtBuilder;
import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.locale.LocaleCompat;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.BrowserSupport;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.XflagAuthorizationService;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChromeTokenProvider implements XflagTokenProvider, Closeable {
    private static final String TAG = ChromeTokenProvider.class.getSimpleName();
    /**
     * Form parameter names and type value for JWT client authentication: the client proves itself
     * to the token endpoint with a signed assertion carried in the body.
     */
    private static final String ASSERTION_TYPE_NAME = "client_assertion_type";
    private static final String ASSERTION_NAME = "client_assertion";
    private static final String ASSERTION_TYPE_VALUE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    private final OkHttpClient httpClient;
    private final String redirectUri;
    /**
     * Applied to the Custom Tab toolbar in makeAuthRequest.
     */
    private final int toolbarColor;

    // instances for oauth
    private final XflagAuthorizationService authService;
    private final BrowserSupport browserSupport;
    private final TokenSigner tokenSigner;
    /**
     * Built once in the constructor; supplies the client id, redirect URI, scope and token
     * endpoint to the login, the assertion and the token POST.
     */
    private IdentityProvider identityProvider;

    public static class Builder {
        private XflagAuthorizationService authService;
        private BrowserSupport browserSupport;

        private OkHttpClient httpClient;

        private String redirectUriScheme;
        private XflagAccountProvider.ClientInfo clientInfo;
        private int toolbarColor = R.color.colorChromeToolbar;

        /**
         * Both OAuth helpers are created here from the context, before any setter runs; everything
         * else comes from the setters.
         */
        public Builder(@NonNull Context context) throws XflagTokenException {
            browserSupport = new BrowserSupport(context);
            browserSupport.forceUpdateBrowserPackageCache();
            authService = new XflagAuthorizationService(context);
        }

        /**
         * clientInfo must be set before build, because the constructor reads its signing key and
         * client id; httpClient must be set before exchangeToken is called.
         */
        public ChromeTokenProvider build() {
            return new ChromeTokenProvider(this);
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setClientInfo(@NonNull XflagAccountProvider.ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        public Builder setRedirectUriScheme(String redirectUriScheme) {
            this.redirectUriScheme = redirectUriScheme;
            return this;
        }

        public Builder setToolbarColor(@ColorRes int toolbarColor) {
            this.toolbarColor = toolbarColor;
            return this;
        }
    }

    ChromeTokenProvider(Builder builder) {
        httpClient = builder.httpClient;

        // The redirect URI is the scheme plus a fixed path: scheme "com.example.app" gives
        // "com.example.app:/oauth2redirect", and the same string goes into the identity provider.
        redirectUri = builder.redirectUriScheme + ":/oauth2redirect";
        toolbarColor = builder.toolbarColor;

        // oauth instances
        authService = builder.authService;
        browserSupport = builder.browserSupport;

        // The one signer keyed with the client's signing key is passed both to the assertion
        // builder and to the code that turns the ID token into an account.
        tokenSigner = new ObfuscatedSigner(builder.clientInfo.getSigningKey());
        identityProvider = new IdentityProvider.Builder()
                .setClientId(builder.clientInfo.getClientId())
                .setRedirectUri(redirectUri)
                .build();
    }


    /**
     * Adds to the result callback a hook that returns the PendingIntent fired after authorization;
     * makeAuthRequest asks for it once per request.
     */
    public interface ChromeTokenCallback extends XflagTokenProvider.Callback {

        PendingIntent getPostAuthorizationIntent(
                @NonNull AuthorizationRequest request,
                @NonNull AuthState authState);
    }

    /*
     * invoke browser to start OAuth sequence
     */
    public void login(final ChromeTokenCallback callback) {
        // The identity provider calls back at once, on the caller's thread. If an exception is
        // passed, it is only logged and no callback method runs.
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveCallback = new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
            @Override
            public void onFetchConfigurationCompleted(
                    @Nullable AuthorizationServiceConfiguration serviceConfiguration,
                    @Nullable AuthorizationException ex) {
                if (ex != null) {
                    Log.e(TAG, "google authorization error", ex);
                } else {
                    // Each login starts from a fresh AuthState, which the callback serializes into
                    // its post-authorization intent.
                    makeAuthRequest(
                            serviceConfiguration,
                            identityProvider,
                            new AuthState(),
                            callback);

                }
            }
        };

        identityProvider.retrieveConfig(retrieveCallback);
    }

    private void makeAuthRequest(@NonNull AuthorizationServiceConfiguration serviceConfig,
                                 @NonNull IdentityProvider idp,
                                 @NonNull AuthState authState,
                                 @NonNull ChromeTokenCallback callback) {

        Map<String, String> additionalParameters = new HashMap<>();
        // hl carries the provider's current locale, converted by LocaleCompat into a language tag,
        // for the login page.
        additionalParameters.put("hl", LocaleCompat.toLanguageTag(XflagAccountProvider.getInstance().getLocale()));

        // Requests the code response type with the provider's scope string, which always includes
        // openid; AppAuth's request builder generates the PKCE code verifier that
        // createTokenExchangeRequest later reads back from authResponse.request.
        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                serviceConfig,
                idp.getClientId(),
                ResponseTypeValues.CODE,
                idp.getRedirectUri())
                .setScope(idp.getScope())
                .setAdditionalParameters(additionalParameters)
                .build();

        Log.d(TAG, "Making auth request to " + serviceConfig.authorizationEndpoint);
        Log.d(TAG, "auth url :" + authRequest.toUri().toString());

        CustomTabsIntent customTabsIntent = authService.createCustomTabsIntentBuilder()
                .setToolbarColor(toolbarColor)
                .build();

        browserSupport.removeCustomTabsExtraIfNeeded(customTabsIntent);

        // Nothing is returned here: the outcome arrives later through the PendingIntent, which the
        // browser flow fires on redirect.
        authService.performAuthorizationRequest(
                authRequest,
                callback.getPostAuthorizationIntent(authRequest, authState),
                customTabsIntent);
    }


    /**
     * The assertion is signed over the PKCE code verifier of the original request and the client
     * id, and the two assertion parameters are merged into AppAuth's exchange request.
     */
    private TokenRequest createTokenExchangeRequest(@NonNull AuthorizationResponse authResponse) {
        Map<String, String> addParam = new HashMap<>();
        String compactJws = JwtBuilder.createTokenRequestJwt(authResponse.request.codeVerifier,
                identityProvider.getClientId(),
                tokenSigner);
        addParam.put(ASSERTION_TYPE_NAME, ASSERTION_TYPE_VALUE);
        addParam.put(ASSERTION_NAME, compactJws);
        // final TokenRequest
        return authResponse.createTokenExchangeRequest(addParam);
    }

    /**
     * AppAuth only assembles the parameters; OkHttp sends them with enqueue, so the callback runs
     * on an OkHttp dispatcher thread, not the caller's.
     */
    public void exchangeToken(AuthorizationResponse response, final Callback callback) {
        TokenRequest tokenRequest = createTokenExchangeRequest(response);

        // create okhttp3 request
        Map<String, String> params = tokenRequest.getRequestParameters();
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Every request parameter becomes a form field, giving an
        // application/x-www-form-urlencoded body.
        for (String key : params.keySet()) {
            formBuilder.add(key, params.get(key));
        }

        Request request =
                new Request.Builder()
                        .post(formBuilder.build())
                        .url(identityProvider.getTokenEndpoint().toString())
                        .build();

        // issue the final request and get the idToken
        Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // network error
                callback.onFail(new XflagTokenException(ErrorCode.CONNECTION_ERROR, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Errors are split by status: 500 and above report AUTH_SERVER_ERROR with the raw
                // body text, while other failures such as 400 or 401 are parsed as an error
                // response.
                if (!response.isSuccessful()) {
                    // error!
                    if (response.code() >= 500) {
                        callback.onFail(new XflagTokenException(ErrorCode.AUTH_SERVER_ERROR, response.body().string()));
                    } else {
                        // client error
                        callback.onFail(XflagTokenException.fromErrorResponse(response.body()));
                    }
                } else {
                    try {
                        // get the token string
                        String bodyString = response.body().string();

                        Log.v(TAG, "token response received");
                        try {
                            // The JSON body yields the ID token, and the signer turns it into an
                            // account; any XflagTokenException from either step goes to onFail.
                            ExchangeTokenResponse tokenResponse = ExchangeTokenResponse.fromJson(bodyString);
                            XflagAccount account = XflagAccount.fromToken(tokenResponse.getIdToken(), tokenSigner);
                            callback.onSuccess(account);
                        } catch (XflagTokenException e) {
                            callback.onFail(e);
                        }
                    } finally {
                        // Closed whether the callback succeeds or throws.
                        response.close();
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // LoginActivity calls this from onDestroy.
        authService.dispose();
    }

    public BrowserSupport getBrowserSupport() {
        return browserSupport;
    }
}
