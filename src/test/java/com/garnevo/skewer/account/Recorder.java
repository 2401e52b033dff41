/*
 * Turns each AuthenticatorCallback outcome into a single string in result, such as "fail 101",
 * overwriting the previous one, so tests compare outcomes as text.
 */
package com.garnevo.skewer.account;

import com.garnevo.skewer.token.XflagTokenException;

/** Records how a login or getAccount ended. */
class Recorder implements XflagAccountProvider.AuthenticatorCallback {
    /**
     * Null until a callback runs.
     */
    String result;

    @Override
    public void onSuccess(XflagAccount account) {
        result = "success " + account.getUserId();
    }

    @Override
    public void onCancel() {
        result = "cancel";
    }

    @Override
    public void onFail(XflagTokenException e) {
        result = "fail " + e.getCode();
    }
}
