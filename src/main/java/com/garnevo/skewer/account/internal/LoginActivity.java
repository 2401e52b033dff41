/*
 * Drives one login across the activity lifecycle and returns the outcome through setResult. The
 * first onStart launches the browser and sets loginPhase. The redirect brings the authorized
 * intent back to this activity, onNewIntent stores it, and the next onStart exchanges the code.
 * Returning without that flag counts as a cancel. On success the result intent carries the account
 * JSON; on failure it carries RESULT_FAIL with an error code and message.
 */
package com.garnevo.skewer.account.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.garnevo.skewer.account.R;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.token.XflagTokenException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Kept apart from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a failure from a
     * cancel.
     */
    public static final int RESULT_FAIL = -2;
    public static final String KEY_AUTH_STATE = "authState";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_EXTERNAL_BROWSER_URL = "url";

    /**
     * Set only on the intent built in getPostAuthorizationIntent; its presence tells onStart that
     * the browser step finished.
     */
    private static final String EXTRA_AUTHORIZED = "authorized";

    private static final String EXTRA_CLIENT_ID = "clientId";
    private static final String EXTRA_REDIRECT_SCHEME = "redirectScheme";
    /**
     * Same key string as KEY_AUTH_STATE; this one travels on the redirect intent, the other on the
     * result intent.
     */
    private static final String EXTRA_AUTH_STATE = "authState";


    /**
     * True from the browser launch until finish; it tells a first start apart from a return from
     * the browser.
     */
    private boolean loginPhase;

    private ChromeTokenProvider tokenProvider;
    private XflagAccountProvider accountProvider;

    /**
     * Holds the redirect scheme extra, not a full URI; ChromeTokenProvider appends the path.
     */
    private String redirectUri;

    private String clientId;



    /**
     * The outcome arrives through setResult, so callers start this for a result.
     */
    public static Intent createLoginIntent(@NonNull Context context, @NonNull String clientId, @NonNull String redirectScheme) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_REDIRECT_SCHEME, redirectScheme);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            redirectUri = intent.getStringExtra(EXTRA_REDIRECT_SCHEME);
            clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        }
        accountProvider = XflagAccountProvider.getInstance();
        try {
            tokenProvider = new ChromeTokenProvider.Builder(this)
                    .setClientInfo(accountProvider.getClientInfo())
                    .setRedirectUriScheme(redirectUri)
                    .setToolbarColor(getColorCompat(R.color.colorChromeToolbar))
                    .setHttpClient(accountProvider.getHttpClient())
                    .build();
        } catch (XflagTokenException e) {
            // onFail finishes the activity here, so onStart does not run with the null
            // tokenProvider.
            loginCallback.onFail(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Makes the redirect intent the one that onStart reads next.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // first, try if the web view login page is fully authorized (redirected).
        Intent intent = getIntent();
        // A start during the login phase without the authorized flag means the user came back from
        // the browser without finishing, for example by pressing back.
        if (loginPhase && !intent.getBooleanExtra(EXTRA_AUTHORIZED, false)) {
            // returned without authorization: cancelled
            setResult(RESULT_CANCELED);
            finish();
        } else if (intent.getBooleanExtra(EXTRA_AUTHORIZED, false) || loginPhase) {
            AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(intent);
            if (authorizationResponse == null) {
                AuthorizationException authorizationEx = AuthorizationException.fromIntent(intent);
                // error returned from the authorization server
                if (authorizationEx != null) {
                    Log.v(TAG, "code response:" + authorizationEx.getLocalizedMessage());
                }
                // When the error is "external_browser" and a non-empty url extra exists, that page
                // opens in a regular browser and the login ends as LOGIN_INTERRUPTED; any other
                // missing response ends as LOGIN_FAILED.
                String externalBrowserUrl = intent.getStringExtra(KEY_EXTERNAL_BROWSER_URL);
                if (externalBrowserUrl != null && !externalBrowserUrl.isEmpty() && isExternalBrowserError(authorizationEx)) {
                    Intent i = tokenProvider.getBrowserSupport().buildBrowserIntent(Uri.parse(externalBrowserUrl));
                    startActivity(i);
                    loginCallback.onFail(new XflagTokenException(ErrorCode.LOGIN_INTERRUPTED, authorizationEx));
                } else {
                    loginCallback.onFail(new XflagTokenException(ErrorCode.LOGIN_FAILED, authorizationEx));
                }
                finish();
            } else {
                // The exchange is asynchronous; loginCallback sets the result and finishes once
                // the OkHttp call completes.
                tokenProvider.exchangeToken(authorizationResponse, loginCallback);
            }
        } else {
            // start login sequence
            tokenProvider.login(loginCallback);
            // now in login phase
            loginPhase = true;
        }
    }

    private ChromeTokenProvider.ChromeTokenCallback loginCallback = new ChromeTokenProvider.ChromeTokenCallback() {

        @Override
        public PendingIntent getPostAuthorizationIntent(@NonNull AuthorizationRequest request, @NonNull AuthState originalAuthState) {
            Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
            intent.putExtra(EXTRA_AUTH_STATE, originalAuthState.jsonSerializeString());
            intent.putExtra(EXTRA_AUTHORIZED, true);
            // CLEAR_TOP with SINGLE_TOP returns to the existing instance through onNewIntent
            // instead of stacking a second activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request's hashCode is used as the request code, giving each request its own
            // PendingIntent.
            return PendingIntent.getActivity(LoginActivity.this, request.hashCode(), intent, 0);
        }

        @Override
        public void onSuccess(XflagAccount account) {
            // successfully authorized!
            Log.d(TAG, "Token request complete");

            Intent returnIntent = new Intent();
            // The key is "authState", but the value is the account JSON, in the same form
            // AccountPreferences stores.
            returnIntent.putExtra(KEY_AUTH_STATE, account.toJson());
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onFail(XflagTokenException ex) {
            Log.d(TAG, "login failed: ", ex);

            Intent returnIntent = new Intent();
            returnIntent.putExtra(KEY_ERROR_CODE, ex.getCode());
            returnIntent.putExtra(KEY_ERROR_MESSAGE, ex.getMessage());
            setResult(RESULT_FAIL, returnIntent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        if (tokenProvider != null) {
            tokenProvider.close();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Reset on every finish, including the failure paths in onStart and the callback.
        loginPhase = false;
    }

    private int getColorCompat(@ColorRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(resId);
        } else {
            return getResources().getColor(resId);
        }
    }

    private boolean isExternalBrowserError(AuthorizationException ex) {
        // True only for a non-null exception whose error string is "external_browser".
        return ex != null && ex.error != null ? ex.error.equals("external_browser") : false;
    }
}
