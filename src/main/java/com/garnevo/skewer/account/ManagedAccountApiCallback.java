/*
 * Base callback for account API requests that clears the stored login when the server rejects the
 * user. On an unauthorized response carrying the INVALID_USER code, it asks the account provider
 * to revoke the account. Subclasses that override onUnauthorized must call super, as @CallSuper
 * marks.
 */
package com.garnevo.skewer.account;

import android.support.annotation.CallSuper;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.net.ApiCallback;
import com.garnevo.skewer.token.XflagTokenException;

import retrofit2.Call;

/**
 * ACCOUNT API の callback.
 * Revokes the logged-in account when the error code is 104.
 */
@Keep
abstract public class ManagedAccountApiCallback<T> extends ApiCallback<T> {
    private static final String TAG = ManagedAccountApiCallback.class.getSimpleName();

    @CallSuper
    @Override
    public void onUnauthorized(Call<T> call, @Nullable XflagTokenException e) {
        // A null exception or any other error code leaves the account untouched.
        if (e != null && e.getCode() == ErrorCode.INVALID_USER) {
            try {
                // getInstance throws IllegalStateException when the provider was never
                // initialized, and swallowing it lets unauthorized handling continue.
                XflagAccountProvider.getInstance().revokeAccount();
            } catch (IllegalStateException ignore) {
                // not init
            }
        }
    }
}
