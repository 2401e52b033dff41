/*
 * Stores the logged-in account as one JSON string under a single key in a private
 * SharedPreferences file, and reads it back. Saving goes through the string setter. Loading checks
 * for the key first and returns null when no account has been saved.
 */
package com.garnevo.skewer.account.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garnevo.skewer.account.XflagAccount;

public class AccountPreferences {
    private static final String PREFERENCES_NAME = "xflag.account";
    private static final String AUTH_TOKEN_NAME = "account_token";

    private SharedPreferences preferences;

    public AccountPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getXflagAuthToken() {
        return preferences.getString(AUTH_TOKEN_NAME, null);
    }

    public boolean hasXflagAuthToken() {
        return preferences.contains(AUTH_TOKEN_NAME);
    }

    public void putXflagAuthToken(@NonNull String tokenJson) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AUTH_TOKEN_NAME, tokenJson);
        // apply writes to disk in the background, but the next read from this preferences object
        // already sees the new value.
        editor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void deleteXflagAuthToken() {
        // Removal runs only when the key exists; commit blocks until the write finishes, so a
        // getXflagAccount call right after this returns null.
        if (hasXflagAuthToken()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(AUTH_TOKEN_NAME);
            editor.commit(); // synchronous operation
        }
    }

    public void saveXflagAccount(@NonNull XflagAccount account) {
        putXflagAuthToken(account.toJson());
    }

    public XflagAccount getXflagAccount() {
        if (!hasXflagAuthToken()) {
            return null;
        }
        String json = getXflagAuthToken();
        return XflagAccount.fromJson(json);
    }
}
