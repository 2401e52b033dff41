/*
 * An AuthorizationService subclass that adds nothing; its constructor only passes the context on.
 */
package net.openid.appauth;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The SDK's AppAuth authorization service.
 */
public class XflagAuthorizationService extends AuthorizationService {

    public XflagAuthorizationService(@NonNull Context context) {
        super(context);
    }
}
