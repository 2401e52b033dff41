/*
 * Holds the token type and ID token read from a JSON string, with underscore-style JSON names
 * declared in the annotation. The fields are package-private so the adapter in the same package
 * can set them directly.
 */
package com.garnevo.skewer.account.internal.jwt;

import com.github.gfx.static_gson.annotation.JsonSerializable;
import com.google.gson.FieldNamingPolicy;
import com.garnevo.skewer.json.XflagGson;

@JsonSerializable(fieldNamingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
public class ExchangeTokenResponse {

    String tokenType;
    String idToken;

    public static ExchangeTokenResponse fromJson(String jsonString) {
        return XflagGson.TOKEN_GSON.fromJson(jsonString, ExchangeTokenResponse.class);
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getIdToken() {
        return idToken;
    }

}
