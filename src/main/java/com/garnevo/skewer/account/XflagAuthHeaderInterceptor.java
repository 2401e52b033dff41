/*
 * Adds a bearer Authorization header to OkHttp requests while an account is logged in. The token
 * comes from the account and is built from a hash of the request's method and URL, so each header
 * is tied to the request it is attached to. If no account is logged in, or getting the account or
 * token throws IllegalStateException or XflagTokenException, the original request goes on without
 * the header.
 */
package com.garnevo.skewer.account;

import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import com.garnevo.skewer.net.RequestHashGenerator;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.util.Liblog;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@Keep
public class XflagAuthHeaderInterceptor implements Interceptor {
    private static final String TAG = XflagAuthHeaderInterceptor.class.getSimpleName();

    /**
     * Turns method plus URL into the hash that token generation signs; the package-private
     * constructor lets tests pass their own generator.
     */
    private final RequestHashGenerator requestHashGenerator;

    public XflagAuthHeaderInterceptor() {
        this(new RequestHashGenerator());
    }

    @VisibleForTesting
    XflagAuthHeaderInterceptor(RequestHashGenerator hashGenerator) {
        this.requestHashGenerator = hashGenerator;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            XflagAccount account = XflagAccountProvider.getInstance().getLogindAccount();
            if (account == null) {
                return chain.proceed(request);
            }
            Request.Builder requestBuilder = request.newBuilder();
            // generate request hash
            HttpUrl httpUrl = chain.request().url();
            String method = chain.request().method();
            String requestHash = requestHashGenerator.generate(method, httpUrl);
            String token = account.generateApiToken(requestHash);
            requestBuilder.addHeader("Authorization", "Bearer " + token);
            return chain.proceed(requestBuilder.build());
        } catch (IllegalStateException | XflagTokenException e) {
            Liblog.w(TAG, "fail:get xflag account", e);
        }
        return chain.proceed(request);

    }
}
