/*
 * Token header holding the type and signature algorithm, defaulting to "JWT" and HS256. It is
 * written and parsed with the shared TOKEN_GSON under the keys typ and alg, and fromEncodedJson
 * first decodes a base64url segment with the given TextCodec. The accessors expose the algorithm's
 * short, long and digest names.
 */
package com.garnevo.skewer.token;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.garnevo.skewer.json.XflagGson;

public class XflagTokenHeader {
    private static final String DEFAULT_TYPE = "JWT";
    private static final SignatureAlgorithm DEFAULT_ALGORITHM = SignatureAlgorithm.HS256;

    @SerializedName("typ")
    private String type;

    @SerializedName("alg")
    private SignatureAlgorithm algorithm;

    public XflagTokenHeader() {
        type = DEFAULT_TYPE;
        algorithm = DEFAULT_ALGORITHM;
    }

    public static XflagTokenHeader getDefault() {
        return new XflagTokenHeader();
    }

    public static XflagTokenHeader fromEncodedJson(@NonNull TextCodec codec, @NonNull String src) {
        return fromJson(codec.decodeToString(src));
    }

    public static XflagTokenHeader fromJson(@NonNull String src) {
        return XflagGson.TOKEN_GSON.fromJson(src, XflagTokenHeader.class);
    }

    public String getType() {
        return type;
    }

    public SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

    public String getAlgorithmName() {
        return algorithm.getShortName();
    }

    public String getHashAlgorithm() {
        return algorithm.getHashAlgorithmName();
    }

    public String getAlgorithmLongName() {
        return algorithm.getName();
    }

    public String toJson() {
        return XflagGson.TOKEN_GSON.toJson(this);
    }
}
