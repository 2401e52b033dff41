package com.garnevo.skewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import okio.ByteString;

/**
 * Verifier of package signature.
 */
@Keep
public class SignatureVerifier {

    private static final String TAG = SignatureVerifier.class.getSimpleName();
    private final Context context;

    /**
     * Constructor
     *
     * @param context Context
     */
    public SignatureVerifier(@NonNull Context context) {
        // Only the application context is kept, so the verifier never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Verify if package signature.
     *
     * @param packageName Package name to verify
     * @param hashed Current hash
     * @return true if verification has passed.
     */
    public boolean verify(@NonNull String packageName, @NonNull String hashed) {
        String computed = getPackageSignatureHash(packageName);
        // okio's hex() is lowercase, and ignoring case also accepts an uppercase expected hash. A
        // null computed hash always fails.
        return hashed.equalsIgnoreCase(computed);
    }

    /**
     * get package signature hash.
     *
     * @param packageName target package
     * @return SHA-256 hex of the signature, or null if the package is not found or has not exactly one signature.
     */
    @VisibleForTesting
    String getPackageSignatureHash(@NonNull String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Packages with zero or multiple signers yield null, so they never verify.
            if (info.signatures.length != 1) {
                return null;
            }
            Signature signature = info.signatures[0];
            // SHA-256 over the signature bytes gives 64 lowercase hex characters.
            return ByteString.of(signature.toByteArray()).sha256().hex();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


}
