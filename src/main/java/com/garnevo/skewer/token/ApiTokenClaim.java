/*
 * Claim set of a signed token: issuer, subject, audience, issue and expiry times, request hash and
 * token id. The Builder fills it for outgoing tokens and derives expiry from issue time. The
 * package-private fields and no-argument constructor let the type adapter in this package read and
 * fill instances directly. toClaimJson serializes through the shared TOKEN_GSON instance, with
 * snake_case keys such as request_hash.
 */
package com.garnevo.skewer.token;

import android.support.annotation.NonNull;

import com.github.gfx.static_gson.annotation.JsonSerializable;
import com.google.gson.FieldNamingPolicy;
import com.garnevo.skewer.json.XflagGson;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@JsonSerializable(fieldNamingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
public class ApiTokenClaim {
    String iss;
    String sub;
    String aud;
    Date iat;
    Date exp;
    String requestHash;
    String tokenId;

    /**
     * Leaves every field null; the type adapter then sets only the keys it finds.
     */
    ApiTokenClaim() {
        // For StaticGson :-)
    }

    private ApiTokenClaim(Builder builder) {
        iss = builder.issuer;
        sub = builder.subject;
        aud = builder.audience;

        // issueAtNow takes precedence over any explicit issueAt date.
        if (builder.issueAtNow) {
            iat = new Date();
        } else {
            iat = builder.issueAt;
        }
        // Expiry is issue time plus expiresSeconds: an iat of T ms with 300 seconds gives exp T +
        // 300000 ms; with expiresSeconds left at 0, exp equals iat; without an issue time both
        // stay null.
        if (iat != null) {
            exp = new Date(iat.getTime() +
                            TimeUnit.SECONDS.toMillis(builder.expiresSeconds));
        }
        requestHash = builder.requestHash;
        tokenId = builder.tokenId;
    }

    public String getIss() {
        return iss;
    }

    public String getSub() {
        return sub;
    }

    public String getAud() {
        return aud;
    }

    public Date getIat() {
        return iat;
    }

    public Date getExp() {
        return exp;
    }

    public String getRequestHash() {
        return requestHash;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String toClaimJson() {
        return XflagGson.TOKEN_GSON.toJson(this);
    }

    public static class Builder {
        private static final String AUDIENCE_VALUE = "https://api.platform.example";

        /**
         * No setter changes the audience, so every built claim carries this fixed value.
         */
        private String audience = AUDIENCE_VALUE;

        private boolean issueAtNow;
        private String issuer;
        private String subject;
        private Date issueAt;
        private long expiresSeconds;
        private String requestHash;
        private String tokenId;

        @NonNull
        public ApiTokenClaim build() {
            return new ApiTokenClaim(this);
        }

        public Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setIssueAtNow(boolean issueAt) {
            this.issueAtNow = issueAt;
            return this;
        }

        public Builder setIssueAt(Date issueAt) {
            this.issueAt = issueAt;
            return this;
        }

        public Builder setExpiresSeconds(long expiresSeconds) {
            this.expiresSeconds = expiresSeconds;
            return this;
        }

        public Builder setRequestHash(String requestHash) {
            this.requestHash = requestHash;
            return this;
        }

        public Builder setTokenId(String tokenId) {
            this.tokenId = tokenId;
            return this;
        }
    }
}
