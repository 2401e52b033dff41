/*
 * Signs the player in through an authenticator app via AccountManager and turns the token it
 * issues into an XflagAccount. hasAccountApp decides whether this path can be used. getToken then
 * either adds an account through login or asks for a token at once. fetchAccount asks only when an
 * account exists and shows no screen. Every outcome reaches the AuthenticatorCallback as
 * onSuccess, onFail or onCancel, and the last issued token is kept so deleteToken can invalidate
 * it.
 */
package com.garnevo.skewer.account.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.account.XflagAccountProvider.AuthenticatorCallback;
import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.util.SignatureVerifier;

import java.io.IOException;

/**
 * Login through the platform account app, an AccountManager authenticator of
 * XflagAccountProvider.ACCOUNT_TYPE. Its auth token is an id token signed with the client secret.
 */
public class AuthAppTokenProvider {
    private static final String TAG = AuthAppTokenProvider.class.getSimpleName();

    private final Context context;
    private final XflagAccountProvider.ClientInfo clientInfo;
    /**
     * Only gates the debug log in hasAccountApp.
     */
    private final boolean debuggable;
    private final AccountManager accountManager;
    /**
     * Written in requestToken's callback just before the token is parsed, so deleteToken can
     * invalidate it even when parsing then fails. Cleared by deleteToken.
     */
    private String lastToken;

    public AuthAppTokenProvider(@NonNull Context context, @NonNull XflagAccountProvider.ClientInfo clientInfo, boolean debuggable) {
        this.context = context;
        this.clientInfo = clientInfo;
        this.debuggable = debuggable;
        accountManager = AccountManager.get(context);
    }

    /**
     * True only when the authenticator is installed and its package signature is the genuine one.
     */
    public boolean hasAccountApp() {
        // The first authenticator of the account type decides the result. With none, the method
        // returns false.
        for (AuthenticatorDescription authenticator : accountManager.getAuthenticatorTypes()) {
            if (XflagAccountProvider.ACCOUNT_TYPE.equals(authenticator.type)) {
                boolean genuine = new SignatureVerifier(context)
                        .verify(authenticator.packageName, XflagAccountProvider.AUTHENTICATOR_SIGNATURE);
                if (debuggable) {
                    Log.d(TAG, "account app " + authenticator.packageName + " genuine: " + genuine);
                }
                return genuine;
            }
        }
        return false;
    }

    /**
     * Gets the account without any screen; nothing happens when there is none.
     */
    public void fetchAccount(AuthenticatorCallback callback) {
        Account[] accounts = getAccounts();
        // With no account the callback gets no call at all, so a caller must not wait on it. With
        // two or more accounts, requestToken reports ACCOUNT_DUPLICATE.
        if (accounts.length > 0) {
            requestToken(null, accounts, callback);
        }
    }

    public void login(final Activity activity, final AuthenticatorCallback callback) {
        // The client id is sent as the auth token type, and the options carry this app's package
        // name. The activity lets AccountManager show the account app's screens.
        accountManager.addAccount(XflagAccountProvider.ACCOUNT_TYPE, clientInfo.getClientId(), null, getOptions(),
                activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        if (getResult(future, callback) != null) {
                            // The accounts are read again because one was just added. If none
                            // shows up, requestToken fails with AUTH_FAILED.
                            requestToken(activity, getAccounts(), callback);
                        }
                    }
                }, null);
    }

    public void getToken(Activity activity, AuthenticatorCallback callback) {
        Account[] accounts = getAccounts();
        // Zero accounts leads to login, which ends in the same requestToken.
        if (accounts.length == 0) {
            login(activity, callback);
        } else {
            requestToken(activity, accounts, callback);
        }
    }

    /**
     * Invalidates the last token got, so the account app issues a new one next time.
     */
    public void deleteToken() {
        // The null check makes a second call do nothing until a new token is issued.
        if (lastToken != null) {
            accountManager.invalidateAuthToken(XflagAccountProvider.ACCOUNT_TYPE, lastToken);
            lastToken = null;
        }
    }

    private Account[] getAccounts() {
        return accountManager.getAccountsByType(XflagAccountProvider.ACCOUNT_TYPE);
    }

    private Bundle getOptions() {
        Bundle options = new Bundle();
        options.putString(XflagAccountProvider.SENT_PACKAGE_NAME, context.getPackageName());
        return options;
    }

    private void requestToken(@Nullable Activity activity, Account[] accounts, final AuthenticatorCallback callback) {
        // Exactly one account is required: two or more fail with ACCOUNT_DUPLICATE, zero fails
        // with AUTH_FAILED, and only then is accounts[0] read.
        if (accounts.length > 1) {
            callback.onFail(new XflagTokenException(ErrorCode.ACCOUNT_DUPLICATE, "several accounts"));
            return;
        }
        if (accounts.length == 0) {
            callback.onFail(new XflagTokenException(ErrorCode.AUTH_FAILED, "no account was added"));
            return;
        }
        AccountManagerCallback<Bundle> tokenCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = getResult(future, callback);
                if (result == null) {
                    return;
                }
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    // the account app wants a screen that was not given
                    callback.onCancel();
                    return;
                }
                lastToken = token;
                try {
                    // The token is checked and parsed with a signer built from the client's
                    // signing key. A token that fails goes to onFail instead of onSuccess.
                    callback.onSuccess(XflagAccount.fromToken(token, new ObfuscatedSigner(clientInfo.getSigningKey())));
                } catch (XflagTokenException e) {
                    callback.onFail(e);
                }
            }
        };
        // Without an activity, the overload that shows no screen is used. If the account app needs
        // input, the result holds an intent instead of a token, which ends in onCancel above.
        if (activity == null) {
            accountManager.getAuthToken(accounts[0], clientInfo.getClientId(), getOptions(), false, tokenCallback, null);
        } else {
            // With an activity, AccountManager starts any screen the account app asks for and
            // calls back after it.
            accountManager.getAuthToken(accounts[0], clientInfo.getClientId(), getOptions(), activity, tokenCallback, null);
        }
    }

    /**
     * The future's result, or null once the failure went to the callback.
     */
    @Nullable
    private static Bundle getResult(AccountManagerFuture<Bundle> future, AuthenticatorCallback callback) {
        try {
            // Runs inside an AccountManager callback, when the future is already done. Errors map
            // as follows: cancel to onCancel, authenticator error to AUTH_FAILED, I/O error to
            // CONNECTION_ERROR.
            return future.getResult();
        } catch (OperationCanceledException e) {
            callback.onCancel();
        } catch (AuthenticatorException e) {
            callback.onFail(new XflagTokenException(ErrorCode.AUTH_FAILED, e));
        } catch (IOException e) {
            callback.onFail(new XflagTokenException(ErrorCode.CONNECTION_ERROR, e));
        }
        return null;
    }
}
