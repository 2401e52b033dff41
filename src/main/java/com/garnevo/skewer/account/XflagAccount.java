/*
 * Holds a signed-in user's claims and API credentials and serializes them through the shared token
 * Gson. It is built by fromToken, which checks the token signature before reading its payload, or
 * by fromJson, which parses JSON with no check. generateApiToken uses the stored token id and
 * secret to sign a short-lived token bound to one request hash.
 */
package com.garnevo.skewer.account;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.github.gfx.static_gson.annotation.JsonSerializable;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.annotations.SerializedName;
import com.garnevo.skewer.account.internal.jwt.TokenUtil;
import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.token.ApiTokenClaim;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * XFlag account class add extra information which holds for internal use
 */
@Keep
@JsonSerializable(fieldNamingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
public class XflagAccount {
  private static final String ISSUER_NAME = "iss";
  private static final String SUBJECT_NAME = "sub";
  private static final String AUDIENCE_NAME = "aud";

  private static final String ISSUE_AT_NAME = "iat";
  private static final String EXPIRATION_NAME = "exp";

  /**
   * 15 minutes, i.e. 900 seconds, is the lifetime of each generated API token.
   */
  private static final int EXPIRE_SECONDS = (int) TimeUnit.MINUTES.toSeconds(15);

  /**
   * The claim fields use short token claim names; the others follow the
   * lower-case-with-underscores policy, e.g. tokenSecret becomes "token_secret", as the generated
   * adapter writes.
   */
  @SerializedName(ISSUER_NAME)
  public String issuer;

  @SerializedName(SUBJECT_NAME)
  String userId;

  @SerializedName(AUDIENCE_NAME)
  String clientId;

  @SerializedName(ISSUE_AT_NAME)
  Date issuedAt;

  @SerializedName(EXPIRATION_NAME)
  Date expireAt;

  String[] scopes;

  String tokenId;
  String tokenSecret;

  String loginEmail;

  /**
   * Signature is checked first; on mismatch it throws INVALID_TOKEN before any parsing. Expiry is
   * not checked here.
   */
  static public XflagAccount fromToken(@NonNull String src, @NonNull TokenSigner signer) throws XflagTokenException {
    if (!TokenUtil.verifySignature(src, signer)) {
      throw new XflagTokenException(ErrorCode.INVALID_TOKEN, "signature not match");
    }
    return fromJson(TokenUtil.getPayload(src));
  }

  /**
   * No signature check; used for stored JSON and login results.
   */
  static public XflagAccount fromJson(@NonNull String json) {
    return XflagGson.TOKEN_GSON.fromJson(json, XflagAccount.class);
  }

  public String getIssuer() {
    return issuer;
  }

  public String getClientId() {
    return clientId;
  }

  public Date getIssuedAt() {
    return issuedAt;
  }

  public Date getExpireAt() {
    return expireAt;
  }

  /**
   * Returns the field's own array, not a copy.
   */
  public String[] getScopes() {
    return scopes;
  }

  public String getTokenId() {
    return tokenId;
  }

  public String getUserId() {
    return userId;
  }

  public String getLoginEmail() {
    return loginEmail;
  }

  @VisibleForTesting
  String getTokenSecret() {
    return tokenSecret;
  }

  public String toJson() {
    return XflagGson.TOKEN_GSON.toJson(this);
  }

  /**
   * The issuer is the client id and the subject is the user id; the request hash ties the token to
   * one request, and it expires 900 seconds after the issue time.
   */
  public String generateApiToken(String requestHash) throws XflagTokenException {
    XflagTokenHeader header = XflagTokenHeader.getDefault();
    ApiTokenClaim claim = new ApiTokenClaim.Builder()
            .setIssuer(clientId)
            .setSubject(userId)
            .setRequestHash(requestHash)
            .setTokenId(tokenId)
            .setIssueAtNow(true)
            .setExpiresSeconds(EXPIRE_SECONDS)
            .build();
    // tokenSecret is kept as text and decoded by TextCodec into the key bytes used for signing.
    return TokenUtil.sign(header, claim.toClaimJson(), new TextCodec().decode(tokenSecret));
  }
}
