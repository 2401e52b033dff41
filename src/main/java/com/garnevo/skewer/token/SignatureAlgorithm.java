/*
 * Signature schemes for tokens, each pairing the JCA Mac name, the short name used in a token
 * header, and the digest name. Only HS256 is defined: HMAC over SHA-256. sign passes provider and
 * key errors on to the caller, while verify turns them into false.
 */
package com.garnevo.skewer.token;

import android.support.annotation.NonNull;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public enum SignatureAlgorithm {
    HS256("HmacSHA256", "HS256", "SHA-256");

    private final String name;
    private final String shortName;
    private final String hashAlgorithmName;

    SignatureAlgorithm(String algorithmName, String shortName, String hashName) {
        this.name = algorithmName;
        this.shortName = shortName;
        this.hashAlgorithmName = hashName;
    }

    public static SignatureAlgorithm fromShortName(@NonNull String name)
            throws NoSuchAlgorithmException {
        // Linear scan by short name; an unknown name such as "RS256" throws
        // NoSuchAlgorithmException instead of returning null.
        for (SignatureAlgorithm target : values()) {
            if (target.shortName.equals(name)) {
                return target;
            }
        }
        throw new NoSuchAlgorithmException("No provider found for " + name);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getHashAlgorithmName() {
        return hashAlgorithmName;
    }

    public byte[] sign(String msg, byte[] secret)
            throws NoSuchAlgorithmException,
            InvalidKeyException {
        // Each call creates its own Mac, so concurrent callers share no Mac state.
        Mac mac = Mac.getInstance(name);
        mac.init(new SecretKeySpec(secret, name));
        return mac.doFinal(msg.getBytes());
    }

    public boolean verify(String msg, byte[] signature, byte[] secret) {
        boolean verified;

        try {
            Mac hmac = Mac.getInstance(name);
            hmac.init(new SecretKeySpec(secret, name));
            byte[] sig = hmac.doFinal(msg.getBytes());
            // Compares the recomputed 32-byte HMAC with the given bytes; a signature of any other
            // length is simply unequal.
            verified = MessageDigest.isEqual(sig, signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            verified = false;
        }
        return verified;
    }
}
