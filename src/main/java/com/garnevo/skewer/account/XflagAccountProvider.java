/*
 * Process-wide entry point for the account API. init creates a single provider holding the
 * application context, client info, stored preferences, a token provider for an external account
 * app, and an HTTP client, then loads any existing account. login and getAccount use the account
 * app when it is installed. Otherwise they use saved preferences, or start LoginActivity for a
 * result, and the host activity must then pass its onActivityResult to handleLoginActivityResult.
 * Results pass through AccountProviderCallback, which updates the cached account before calling
 * the caller's callback.
 */
package com.garnevo.skewer.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.garnevo.skewer.account.internal.AccountPreferences;
import com.garnevo.skewer.account.internal.AuthAppTokenProvider;
import com.garnevo.skewer.account.internal.LoginActivity;
import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.net.HttpClientProvider;
import com.garnevo.skewer.token.XflagTokenException;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * ACCOUNT API を使用するためのエントリーポイント.
 */
@Keep
public class XflagAccountProvider {

  private static final String TAG = XflagAccountProvider.class.getSimpleName();

  public interface AuthenticatorCallback {
    void onSuccess(XflagAccount account);
    void onCancel();
    void onFail(XflagTokenException e);
  }

  public static class ClientInfo {
    private final String clientId;
    private final byte[] signingKey;
    public ClientInfo(@NonNull String clientId, @NonNull byte[] clientSecret) {
      this.clientId = clientId;
      this.signingKey = clientSecret;
    }

    public String getClientId() {
      return clientId;
    }

    public byte[] getSigningKey() {
      return signingKey;
    }
  }

  public static final String ACCOUNT_TYPE = "com.garnevo.platform.base.account";
  public static final String AUTHENTICATOR_SIGNATURE = "12345678901234567890";
  public static final String SENT_PACKAGE_NAME = "sent_package_name";
  private static final String GAME_USER_DATA_NAME = "game_user_data";

  /**
   * Set by init; until then getInstance throws IllegalStateException.
   */
  private static XflagAccountProvider provider = null;

  private static int reqCode = 0;
  /**
   * Request code of the latest in-app login, -1 before any. It is not reset after a result
   * arrives.
   */
  private int authenticatorRequestCode = -1;
  /**
   * Non-null while an in-app login awaits its result. It is cleared in handleLoginActivityResult
   * and blocks a second concurrent login.
   */
  private AuthenticatorCallback authenticatorCallback;

  private final Context context;
  private final ClientInfo clientInfo;

  @VisibleForTesting
  AccountPreferences accountPreferences;
  @VisibleForTesting
  AuthAppTokenProvider authAppTokenProvider;
  /**
   * Cached account, null when logged out or not yet loaded.
   */
  private XflagAccount xflagAccount;

  private final String redirectScheme;
  private final OkHttpClient okHttpClient;

  @NonNull
  public static XflagAccountProvider getInstance() {
    if (provider == null) {
      throw new IllegalStateException("XflagAccountProvider is not initialize");
    }
    return provider;
  }

  public static void init(@NonNull Context context, @NonNull ClientInfo clientInfo, boolean debuggable) {
    init(context, context.getString(R.string.xflag_account_scheme), clientInfo, debuggable);
  }

  public static void init(@NonNull Context context,
                          @NonNull ClientInfo clientInfo) {
    init(context, context.getString(R.string.xflag_account_scheme), clientInfo, false);
  }

  /**
   * Only the first call builds the instance, and later calls ignore their arguments, but every
   * call reruns fetchAccount.
   */
  public static void init(@NonNull Context context,
                          @NonNull String redirectScheme,
                          @NonNull ClientInfo clientInfo,
                          boolean debuggable) {
    if (provider == null) {
      provider = new XflagAccountProvider(context, redirectScheme, clientInfo, debuggable);
    }
    provider.fetchAccount();
  }

  @VisibleForTesting
  XflagAccountProvider(@NonNull Context context, @NonNull String redirectScheme, @NonNull ClientInfo clientInfo, boolean debuggable) {
    // Keeps the application context rather than the caller's, so no Activity is held; preferences,
    // though, receive the context as passed.
    this.context = context.getApplicationContext();
    this.clientInfo = clientInfo;
    accountPreferences = new AccountPreferences(context);
    authAppTokenProvider = new AuthAppTokenProvider(this.context, clientInfo, debuggable);
    this.redirectScheme = redirectScheme;

    // Derived from the shared client through newBuilder, so OkHttp shares its connection pool and
    // adds interceptors only to this copy.
    OkHttpClient.Builder okHttpClientBuilder = HttpClientProvider.getSharedHttpClient().newBuilder();

    if (debuggable) {
      HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
      // BODY level logs full request and response bodies when debuggable is set.
      logging.setLevel(HttpLoggingInterceptor.Level.BODY);
      okHttpClientBuilder.addInterceptor(logging) ;
    }
    okHttpClient = okHttpClientBuilder.build();
  }

  @VisibleForTesting
  static void setInstance(XflagAccountProvider instance) {
    provider = instance;
  }

  @VisibleForTesting
  static void term() {
    provider = null;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public boolean hasAccountApp() {
    return authAppTokenProvider.hasAccountApp();
  }

  public OkHttpClient getHttpClient() {
    return okHttpClient;
  }

  public boolean handleLoginActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Returns false for other request codes so the host can route those results elsewhere.
    if (authenticatorRequestCode != requestCode) {
      return false;
    }
    Log.v(TAG, "result code:" + resultCode);

    // The pending callback is cleared before dispatch, so a callback may start a new login without
    // hitting the concurrency check.
    AuthenticatorCallback callback = authenticatorCallback;
    authenticatorCallback = null;

    if (resultCode == Activity.RESULT_OK) {
      // RESULT_OK without an "authState" extra is reported as LOGIN_FAILED.
      if (!data.hasExtra("authState")) {
        if (callback != null) {
          callback.onFail(new XflagTokenException(ErrorCode.LOGIN_FAILED, "response null"));
        }
        return true;
      }

      String tokenStr = data.getStringExtra("authState");
      // The returned JSON is parsed without a signature check, then cached and persisted.
      xflagAccount = XflagAccount.fromJson(tokenStr);
      saveAccount(xflagAccount);
      if (callback != null) {
        callback.onSuccess(xflagAccount);
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      if (callback != null) {
        callback.onCancel();
      }
    } else {
      if (callback != null) {
        // Any code other than OK or CANCELED reads error details from extras, defaulting to
        // UNKNOWN.
        int errorCode = data.getIntExtra("error_code", ErrorCode.UNKNOWN);
        String errorMessage = data.getStringExtra("error_message");
        callback.onFail(new XflagTokenException(errorCode, errorMessage));
      }
    }
    return true;
  }

  @VisibleForTesting
  void fetchAccount() {
    // With the account app installed, the account loads asynchronously and only if GET_ACCOUNTS is
    // granted; otherwise nothing loads. Without the app, the stored account loads at once.
    if (hasAccountApp()) {
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
        authAppTokenProvider.fetchAccount(new AccountProviderCallback());
      }
    } else if (accountPreferences.hasXflagAuthToken()) {
      xflagAccount = accountPreferences.getXflagAccount();
    }
  }

  /**
   * May still be null right after init while the account app fetch is pending.
   */
  public XflagAccount getLogindAccount() {
    return xflagAccount;
  }

  /**
   * requestCode is used only on the in-app path; the account app path ignores it.
   */
  public void login(Activity activity, int requestCode, AuthenticatorCallback authenticatorCallback) {
    if (hasAccountApp()) {
      authAppTokenProvider.login(activity, new AccountProviderCallback(authenticatorCallback));
    } else {
      loginWithoutAccountManager(activity, requestCode, new AccountProviderCallback(authenticatorCallback));
    }
  }

  public void logout() {
    revokeAccount();
  }

  /**
   * Clears the cache, the stored token and the account app token. ManagedAccountApiCallback calls
   * it on INVALID_USER.
   */
  void revokeAccount() {
    xflagAccount = null;
    accountPreferences.deleteXflagAuthToken();
    authAppTokenProvider.deleteToken();
  }

  @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
  public void getAccount(Activity activity, int requestCode, AuthenticatorCallback authenticatorCallback) {
      if (hasAccountApp()) {
        authAppTokenProvider.getToken(activity, new AccountProviderCallback(authenticatorCallback));
      } else {
        getTokenWithoutAccountManager(activity, requestCode, new AccountProviderCallback(authenticatorCallback));
      }
  }

  @VisibleForTesting
  void saveAccount(XflagAccount account) {
    accountPreferences.saveXflagAccount(account);
    xflagAccount = account;
  }

  private void getTokenWithoutAccountManager(Activity activity, int requestCode, AuthenticatorCallback authenticatorCallback) {
    // A stored account is returned at once through the callback without starting login; the
    // wrapper also caches it.
    if (accountPreferences.hasXflagAuthToken()) {
      XflagAccount xflagAccount = accountPreferences.getXflagAccount();
      authenticatorCallback.onSuccess(xflagAccount);
    } else {
      loginWithoutAccountManager(activity, requestCode, authenticatorCallback);
    }
  }

  private void loginWithoutAccountManager(Activity activity, int requestCode, AuthenticatorCallback authenticatorCallback) {
    // A second login while one is pending fails with TOO_MANY_CALL and leaves the pending callback
    // untouched.
    if (this.authenticatorCallback != null) {
      authenticatorCallback.onFail(new XflagTokenException(ErrorCode.TOO_MANY_CALL, "do not call login() concurrently"));
      return;
    }
    this.authenticatorCallback = authenticatorCallback;
    this.authenticatorRequestCode = requestCode;
    activity.startActivityForResult(LoginActivity.createLoginIntent(activity, clientInfo.getClientId(), redirectScheme), requestCode);
  }

  private class AccountProviderCallback implements AuthenticatorCallback {
    private final AuthenticatorCallback postCallback;
    public AccountProviderCallback() {
      this(null);
    }

    public AccountProviderCallback(@Nullable AuthenticatorCallback callback) {
      postCallback = callback;
    }

    @Override
    public void onSuccess(XflagAccount account) {
      // Caching comes before forwarding, so getLogindAccount already returns the new account
      // inside the caller's onSuccess.
      xflagAccount = account;
      if (postCallback != null) {
        postCallback.onSuccess(account);
      }
    }

    @Override
    public void onCancel() {
      if (postCallback != null) {
        postCallback.onCancel();
      }
    }

    @Override
    public void onFail(XflagTokenException e) {
      if (postCallback != null) {
        postCallback.onFail(e);
      }
    }
  }

  /**
   * Optional override; while null, getLocale falls back to the device default.
   */
  private Locale locale = null;

  public Locale getLocale() {
    return locale == null ? Locale.getDefault() : locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }
}
