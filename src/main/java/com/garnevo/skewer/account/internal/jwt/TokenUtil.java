/*
 * Produces and checks compact JWS strings. sign encodes the header and claims, joins them with a
 * dot and appends the signer's encoded signature of exactly that text. verifySignature splits a
 * token back into its three parts and asks the signer to check the same text. getPayload only
 * decodes the middle part.
 */
package com.garnevo.skewer.account.internal.jwt;

import android.support.annotation.NonNull;

import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.token.SignatureAlgorithm;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Compact JWS: base64url(header) "." base64url(claims) "." base64url(signature of the first two).
 */
public class TokenUtil {
    private static final TextCodec CODEC = new TextCodec();

    public static String sign(@NonNull XflagTokenHeader header, @NonNull String claimJson, @NonNull byte[] secret)
            throws XflagTokenException {
        // Wraps the raw secret in a plain TokenSigner.
        return sign(header, claimJson, new TokenSigner(secret));
    }

    static String sign(@NonNull XflagTokenHeader header, @NonNull String claimJson, @NonNull TokenSigner signer)
            throws XflagTokenException {
        String content = CODEC.encode(header.toJson()) + "." + CODEC.encode(claimJson);
        try {
            // The algorithm named in the header is the one used for the signature, so the two
            // match.
            return content + "." + signer.getEncodedSignature(header.getAlgorithm(), content);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new XflagTokenException(ErrorCode.SIGN_FAILED, e);
        }
    }

    /**
     * False when the token is not three parts, names no known algorithm or its signature does not
     * match.
     */
    public static boolean verifySignature(@NonNull String token, @NonNull TokenSigner signer) {
        // Limit -1 keeps trailing empty parts: "a.b." gives three parts with an empty signature,
        // while "a.b" gives two and fails here.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return false;
        }
        // The algorithm comes from the token's own header. An unknown algorithm yields null and so
        // false.
        SignatureAlgorithm algorithm = XflagTokenHeader.fromEncodedJson(CODEC, parts[0]).getAlgorithm();
        return algorithm != null && signer.verify(algorithm, parts[0] + "." + parts[1], parts[2]);
    }

    public static String getPayload(@NonNull String token) {
        // Decodes the claims without checking the signature. The token needs at least one dot, or
        // index 1 is out of range.
        return CODEC.decodeToString(token.split("\\.", -1)[1]);
    }
}
