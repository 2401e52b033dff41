/*
 * Signs and verifies messages with a held secret through a SignatureAlgorithm, with the TextCodec
 * turning signatures into base64url text and back. Every sign and verify call reads the key
 * through getSecret, so a subclass that overrides it changes the key used throughout.
 */
package com.garnevo.skewer.token;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

@Keep
public class TokenSigner {

    protected final byte[] secret;
    private final TextCodec codec;

    public TokenSigner(byte[] secret) {
        this(secret, new TextCodec());
    }

    public TokenSigner(byte[] secret, TextCodec codec) {
        this.secret = secret;
        this.codec = codec;
    }

    public String getEncodedSignature(SignatureAlgorithm algorithm, String message)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return codec.encode(getSignature(algorithm, message));
    }

    public byte[] getSignature(SignatureAlgorithm algorithm, @NonNull String message)
            throws InvalidKeyException,
            NoSuchAlgorithmException {
        return algorithm.sign(message, getSecret());
    }

    public boolean verify(SignatureAlgorithm algorithm, String message, byte[] signature) {
        return algorithm.verify(message, signature, getSecret());
    }

    public boolean verify(SignatureAlgorithm algorithm, String message, String signature) {
        // Decodes the text first; malformed base64 raises an exception from the Android decoder
        // instead of returning false.
        return verify(algorithm, message, codec.decode(signature));
    }

    protected byte[] getSecret() {
        return secret;
    }

}
