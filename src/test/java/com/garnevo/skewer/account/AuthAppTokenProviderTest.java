/*
 * Tests the account-app path of XflagAccountProvider under Robolectric. installAccountApp
 * registers a package and an authenticator for the account type, addAccount stores an account with
 * an ID token under CLIENT_ID, and each test drives AuthAppTokenProvider's login, getToken or
 * fetchAccount and reads the outcome from a Recorder. Most outcomes are posted to the main looper,
 * so idle() must run before the recorder is read. The ServerStandIn made in setUp issues ID tokens
 * signed with CLIENT_SECRET and is closed after each test.
 */
package com.garnevo.skewer.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.garnevo.skewer.account.internal.AuthAppTokenProvider;
import com.garnevo.skewer.account.internal.LoginActivity;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import standin.ServerStandIn;
import standin.UnitySession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The platform account app is Robolectric's AccountManager. No authenticator here passes the
 * signature check, so the flows behind it are called on the provider's AuthAppTokenProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthAppTokenProviderTest {
    /**
     * CLIENT_ID is also the auth-token type under which tokens are stored and later peeked.
     */
    private static final String CLIENT_ID = UnitySession.CLIENT_ID;
    private static final byte[] CLIENT_SECRET = UnitySession.CLIENT_SECRET;
    private static final String APP_PACKAGE = "com.garnevo.platform.account";
    /**
     * The name matches the user the server knows, so tokens issued for "user-1" belong to this
     * account.
     */
    private static final Account ACCOUNT = new Account("user-1", XflagAccountProvider.ACCOUNT_TYPE);

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests add accounts and authenticators directly and inspect the options of
     * the last addAccount request.
     */
    private final ShadowAccountManager accountManager = shadowOf(AccountManager.get(application));
    private ServerStandIn server;
    private XflagAccountProvider provider;
    private AuthAppTokenProvider accountApp;
    private Activity activity;
    /**
     * Shared by all calls in a test; each callback overwrites result, so an assert sees only the
     * latest outcome.
     */
    private Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn(CLIENT_ID, CLIENT_SECRET);
        server.addUser("user-1", "user-1@mail.example");
        // The provider is built directly rather than through init, so no singleton is touched.
        provider = new XflagAccountProvider(application, "scheme", new XflagAccountProvider.ClientInfo(CLIENT_ID, CLIENT_SECRET), false);
        // The tests call this instance directly, because the signature check keeps the provider
        // itself from routing to it.
        accountApp = provider.authAppTokenProvider;
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void installAccountApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = APP_PACKAGE;
        // The package gets one signature, and the first test shows it does not pass the provider's
        // check.
        info.signatures = new Signature[] {new Signature("00112233")};
        shadowOf(application.getPackageManager()).installPackage(info);
        // This entry ties the account type to APP_PACKAGE; with no authenticator, getToken ends in
        // 122 as the last-but-one test shows.
        accountManager.addAuthenticator(new AuthenticatorDescription(XflagAccountProvider.ACCOUNT_TYPE, APP_PACKAGE, 0, 0, 0, 0));
    }

    private void addAccount(Account account, String token) {
        accountManager.addAccount(account);
        // A null token, as in the 122 test, leaves the account with no stored token.
        AccountManager.get(application).setAuthToken(account, CLIENT_ID, token);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where the provider delivers its
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountAppThatFailsTheSignatureCheckIsNotUsed() {
        assertFalse(provider.hasAccountApp());
        installAccountApp();
        // Installing the app changes nothing, because its signature is refused.
        assertFalse(provider.hasAccountApp());
        provider.login(activity, 4, recorder);
        // With no usable account app, login falls back to starting LoginActivity on the given
        // activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAddsTheAccountAndGetsItsVerifiedToken() {
        installAccountApp();
        accountApp.login(activity, recorder);
        // The addAccount request sent to the account app carries the caller's package name under
        // SENT_PACKAGE_NAME.
        assertEquals(application.getPackageName(), accountManager.getNextAddAccountOptions().getString(XflagAccountProvider.SENT_PACKAGE_NAME));
        // Adding the account after login plays the account app finishing; the provider then reads
        // and verifies the new token.
        addAccount(ACCOUNT, server.issueIdToken("user-1"));
        idle();
        assertEquals("success user-1", recorder.result);
    }

    @Test
    public void tokenRequestsEndByTheAccountsAndTheAnswer() throws Exception {
        installAccountApp();
        addAccount(ACCOUNT, server.issueIdToken("user-1"));
        accountApp.getToken(activity, recorder);
        idle();
        assertEquals("success user-1", recorder.result);
        // An existing account is used as is, so no addAccount request is made.
        assertNull(accountManager.getNextAddAccountOptions());

        // Logout clears the stored token for ACCOUNT, so the next getToken finds no token and ends
        // in cancel.
        provider.logout();
        assertNull(AccountManager.get(application).peekAuthToken(ACCOUNT, CLIENT_ID));
        accountApp.getToken(activity, recorder);
        idle();
        assertEquals("cancel", recorder.result);

        // A second server signs with another secret; its token fails verification against
        // CLIENT_SECRET and gives 101.
        try (ServerStandIn foreign = new ServerStandIn(CLIENT_ID, "another-secret".getBytes(StandardCharsets.UTF_8))) {
            foreign.addUser("user-1", "user-1@mail.example");
            AccountManager.get(application).setAuthToken(ACCOUNT, CLIENT_ID, foreign.issueIdToken("user-1"));
        }
        accountApp.getToken(activity, recorder);
        idle();
        assertEquals("fail 101", recorder.result);

        // With two accounts of the type, getToken fails with 121 at once, with no idle needed.
        accountManager.addAccount(new Account("user-2", XflagAccountProvider.ACCOUNT_TYPE));
        accountApp.getToken(activity, recorder);
        assertEquals("fail 121", recorder.result);
    }

    @Test
    public void tokenWithoutAnAuthenticatorFailsWith122() {
        addAccount(ACCOUNT, null);
        accountApp.getToken(activity, recorder);
        idle();
        assertEquals("fail 122", recorder.result);
    }

    @Test
    public void fetchAccountNeedsNoScreenAndNoAccountDoesNothing() {
        installAccountApp();
        // With no account, fetchAccount ends without any callback, so result stays null.
        accountApp.fetchAccount(recorder);
        idle();
        assertNull(recorder.result);
        addAccount(ACCOUNT, server.issueIdToken("user-1"));
        accountApp.fetchAccount(recorder);
        idle();
        assertEquals("success user-1", recorder.result);
        // fetchAccount takes no activity and starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
