package com.garnevo.skewer.account.internal;

import com.garnevo.skewer.token.TokenSigner;

import java.security.SecureRandom;

/**
 * A TokenSigner that keeps its key in memory only masked with a random pad of its own, and
 * unmasks it when it signs or verifies.
 */
public class ObfuscatedSigner extends TokenSigner {

    private final byte[] mask;

    public ObfuscatedSigner(byte[] signingKey) {
        this(signingKey, randomMask(signingKey.length));
    }

    private ObfuscatedSigner(byte[] signingKey, byte[] mask) {
        super(xor(signingKey, mask));
        this.mask = mask;
    }

    @Override
    protected byte[] getSecret() {
        return xor(secret, mask);
    }

    private static byte[] randomMask(int length) {
        byte[] mask = new byte[length];
        new SecureRandom().nextBytes(mask);
        return mask;
    }

    private static byte[] xor(byte[] src, byte[] mask) {
        byte[] result = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            result[i] = (byte) (src[i] ^ mask[i]);
        }
        return result;
    }
}
