/*
 * Base64url encoding without padding or line breaks, the form used for token segments; strings
 * become UTF-8 bytes before encoding. Four input bytes encode to six characters, where padded
 * Base64 would give eight.
 */
package com.garnevo.skewer.token;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.nio.charset.Charset;

public class TextCodec {
    private static final int BASE64_FLG =
            Base64.NO_PADDING
                    | Base64.NO_WRAP
                    | Base64.URL_SAFE;
    private static final Charset BASE64_CHARSET = Charset.forName("UTF-8");

    public String encode(@NonNull String src) {
        return encode(src.getBytes(BASE64_CHARSET));
    }

    public String encode(@NonNull byte[] src) {
        return Base64.encodeToString(src, BASE64_FLG);
    }

    public byte[] decode(@NonNull String src) {
        return Base64.decode(src.getBytes(BASE64_CHARSET), BASE64_FLG);
    }

    public String decodeToString(@NonNull String src) {
        return new String(decode(src));
    }
}
