/*
 * Tests XflagAccount: building it from a signed ID token with fromToken, refusing altered or
 * foreign tokens with 101, generating per-request API tokens signed with the account's token
 * secret, and keeping it in AccountPreferences. idToken signs the fixed CLAIMS with the default
 * header and the given key, so each test chooses which key signed.
 */
package com.garnevo.skewer.account;

import com.garnevo.skewer.account.internal.AccountPreferences;
import com.garnevo.skewer.account.internal.ObfuscatedSigner;
import com.garnevo.skewer.account.internal.jwt.TokenUtil;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.token.ApiTokenClaim;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class XflagAccountTest {
    private static final byte[] CLIENT_SECRET = "client-secret".getBytes(StandardCharsets.UTF_8);
    /**
     * iat and exp are in seconds; the account gives Dates in milliseconds, so 1700000000 reads
     * back as 1700000000000, an hour before exp.
     */
    private static final String CLAIMS = "{\"iss\":\"https://issuer.example\",\"sub\":\"user-7\",\"aud\":\"client-7\","
            + "\"iat\":1700000000,\"exp\":1700003600,\"scopes\":[\"openid\"],\"token_id\":\"tid-7\","
            + "\"token_secret\":\"c2VjcmV0LTc\",\"login_email\":\"user-7@mail.example\"}";

    private static String idToken(byte[] key) throws XflagTokenException {
        return TokenUtil.sign(XflagTokenHeader.getDefault(), CLAIMS, key);
    }

    @Test
    public void signedTokenReadsBackItsClaims() throws Exception {
        XflagAccount account = XflagAccount.fromToken(idToken(CLIENT_SECRET), new ObfuscatedSigner(CLIENT_SECRET));
        assertEquals("user-7", account.getUserId());
        assertEquals("client-7", account.getClientId());
        assertEquals(1700000000000L, account.getIssuedAt().getTime());
        assertEquals(1700003600000L, account.getExpireAt().getTime());
        assertArrayEquals(new String[] {"openid"}, account.getScopes());
        assertEquals("tid-7", account.getTokenId());
        assertEquals("user-7@mail.example", account.getLoginEmail());
        // toJson writes iat back in seconds, not milliseconds.
        assertTrue(account.toJson().contains("\"iat\":1700000000,"));
    }

    @Test
    public void alteredOrForeignTokenIsRefusedWith101() throws Exception {
        String token = idToken(CLIENT_SECRET);
        // Index of the first character of the signature, which follows the last dot.
        int signature = token.lastIndexOf('.') + 1;
        String[] refused = {
                token.substring(0, signature) + (token.charAt(signature) == 'A' ? 'B' : 'A') + token.substring(signature + 1),
                idToken("another-secret".getBytes(StandardCharsets.UTF_8)),
                token.substring(0, signature - 1),
        };
        for (String bad : refused) {
            try {
                XflagAccount.fromToken(bad, new TokenSigner(CLIENT_SECRET));
                fail("accepted " + bad);
            } catch (XflagTokenException e) {
                assertEquals(101, e.getCode());
            }
        }
    }

    @Test
    public void apiTokenIsBoundToTheRequestAndLives900Seconds() throws Exception {
        // fromJson takes the claims as they are, with no signature to check.
        XflagAccount account = XflagAccount.fromJson(CLAIMS);
        String token = account.generateApiToken("request-hash");
        // The API token is signed with the key TextCodec decodes from token_secret, not with the
        // client secret.
        assertTrue(TokenUtil.verifySignature(token, new TokenSigner(new TextCodec().decode("c2VjcmV0LTc"))));
        ApiTokenClaim claim = XflagGson.TOKEN_GSON.fromJson(TokenUtil.getPayload(token), ApiTokenClaim.class);
        assertEquals("request-hash", claim.getRequestHash());
        assertEquals("tid-7", claim.getTokenId());
        // The API token's issuer is the account's client id (its aud) and its subject the user id.
        assertEquals("client-7", claim.getIss());
        assertEquals("user-7", claim.getSub());
        // 900000 ms between iat and exp is the 900-second lifetime.
        assertEquals(900000L, claim.getExp().getTime() - claim.getIat().getTime());
    }

    @Test
    public void accountSurvivesPreferences() {
        // One instance saves and a fresh one reads, so the account must come from storage, not
        // object state.
        new AccountPreferences(RuntimeEnvironment.getApplication()).saveXflagAccount(XflagAccount.fromJson(CLAIMS));
        AccountPreferences preferences = new AccountPreferences(RuntimeEnvironment.getApplication());
        assertEquals(XflagAccount.fromJson(CLAIMS).toJson(), preferences.getXflagAccount().toJson());
        // Deleting the auth token also removes the stored account.
        preferences.deleteXflagAuthToken();
        assertNull(preferences.getXflagAccount());
    }
}
