/*
 * Joins the method, "&", the encoded path and, when a query exists, "?" plus the encoded query,
 * then returns the SHA-256 of that string as hex; for example GET on /v1/me?a=1 hashes
 * "GET&/v1/me?a=1" into 64 hex characters.
 */
package com.garnevo.skewer.net;

import android.support.annotation.NonNull;

import okhttp3.HttpUrl;

import okio.ByteString;

public class RequestHashGenerator {
    private static final String TAG = RequestHashGenerator.class.getSimpleName();

    public String generate(@NonNull String method, @NonNull HttpUrl url) {
        final StringBuilder requestBuilder = new StringBuilder()
                .append(method)
                .append("&")
                .append(url.encodedPath());
        final String query = url.encodedQuery();
        if (query != null) {
            requestBuilder.append("?").append(query);
        }
        final ByteString requestHash = ByteString.of(requestBuilder.toString().getBytes()).sha256();
        return requestHash.hex();
    }
}
