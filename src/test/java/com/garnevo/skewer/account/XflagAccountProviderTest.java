/*
 * Tests XflagAccountProvider's singleton and its login request bookkeeping. The first test signs
 * in through a UnitySession, then terms and re-inits the singleton to show the account is reloaded
 * from storage and handed to getAccount without any screen. The second test builds a provider
 * directly and feeds handleLoginActivityResult by hand, showing that a result is matched to the
 * pending request code and reaches only that request's callback.
 */
package com.garnevo.skewer.account;

import android.app.Activity;
import android.content.Intent;

import com.garnevo.skewer.account.internal.LoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UnitySession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XflagAccountProviderTest {
    private UnitySession session;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        session = new UnitySession();
        // The UnitySession constructor sets currentActivity, so it must be read after the session
        // is built.
        activity = UnityPlayer.currentActivity;
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void providerKeepsTheSignedInAccountAndSendsItsLocale() throws Exception {
        session.initialize();
        session.signIn("user-1");
        // requestSignInFromUnity("ja", "JP") reaches the browser as hl=ja-JP on the opened URI.
        assertEquals("ja-JP", session.browser.lastOpened().getQueryParameter("hl"));
        XflagAccount account = XflagAccountProvider.getInstance().getLogindAccount();
        assertEquals("user-1", account.getUserId());

        XflagAccountProvider.term();
        XflagAccountProvider.init(activity, "scheme", new XflagAccountProvider.ClientInfo(UnitySession.CLIENT_ID, UnitySession.CLIENT_SECRET), false);
        // The re-created provider loads the same account from storage, shown by identical JSON.
        assertEquals(account.toJson(), XflagAccountProvider.getInstance().getLogindAccount().toJson());
        Recorder recorder = new Recorder();
        XflagAccountProvider.getInstance().getAccount(activity, 3, recorder);
        assertEquals("success user-1", recorder.result);
        // A stored account is answered at once, without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        XflagAccountProvider.getInstance().logout();
        XflagAccountProvider.getInstance().getAccount(activity, 3, recorder);
        // After logout, getAccount has nothing stored and starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginResultsAreHandledOnlyForTheirRequest() {
        XflagAccountProvider provider = new XflagAccountProvider(activity, "scheme",
                new XflagAccountProvider.ClientInfo(UnitySession.CLIENT_ID, UnitySession.CLIENT_SECRET), false);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        provider.login(activity, 9, first);
        provider.login(activity, 9, second);
        // A second login while the first is pending fails at once with 124; the first stays
        // pending.
        assertEquals("fail 124", second.result);
        // Request code 8 is not the pending 9, so the result is not handled and first is
        // untouched.
        assertFalse(provider.handleLoginActivityResult(activity, 8, Activity.RESULT_OK, new Intent()));
        // RESULT_OK with an empty intent ends the pending request with 125.
        assertTrue(provider.handleLoginActivityResult(activity, 9, Activity.RESULT_OK, new Intent()));
        assertEquals("fail 125", first.result);

        provider.login(activity, 9, first);
        provider.handleLoginActivityResult(activity, 9, LoginActivity.RESULT_FAIL,
                new Intent().putExtra(LoginActivity.KEY_ERROR_CODE, 103));
        assertEquals("fail 103", first.result);
        provider.login(activity, 9, first);
        provider.handleLoginActivityResult(activity, 9, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", first.result);
        // None of these results stored an account.
        assertNull(provider.getLogindAccount());
    }
}
