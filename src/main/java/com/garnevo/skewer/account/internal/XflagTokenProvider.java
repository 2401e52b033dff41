package com.garnevo.skewer.account.internal;

import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.token.XflagTokenException;

/**
 * A way of getting the signed-in account's token.
 */
public interface XflagTokenProvider {

    interface Callback {
        void onSuccess(XflagAccount account);

        void onFail(XflagTokenException e);
    }
}
