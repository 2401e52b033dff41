/*
 * Builds and signs the client assertion JWT. Its claims name the client, target the token endpoint
 * and carry the code verifier, and TokenUtil signs it under the default header.
 */
package com.garnevo.skewer.account.internal.jwt;

import android.support.annotation.NonNull;

import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

/**
 * Builds the client assertion that authenticates the token request.
 */
public class JwtBuilder {
    /**
     * A lifetime of 300 seconds.
     */
    private static final long EXPIRE_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    /**
     * Issued by and about the client, for the token endpoint, carrying the PKCE code verifier.
     */
    public static String createTokenRequestJwt(@NonNull String codeVerifier, @NonNull String clientId,
                                               @NonNull TokenSigner signer) {
        // Whole seconds since the epoch: with now = 1000, iat is 1000 and exp is 1300.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", clientId);
        claims.addProperty("sub", clientId);
        claims.addProperty("aud", Environment.getTokenEndpoint());
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + EXPIRE_SECONDS);
        claims.addProperty("code_verifier", codeVerifier);
        try {
            return TokenUtil.sign(XflagTokenHeader.getDefault(), claims.toString(), signer);
        } catch (XflagTokenException e) {
            // A signing failure becomes unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
