/*
 * Tests the static XFlagControl entry points that Unity calls. UnitySession clears the singletons
 * and supplies the server, browser and activity; its initialize() calls initializeFromUnity and
 * points Environment at the server, and signIn drives the browser and returns the Unity message.
 * Results of asynchronous backups are read with UnityPlayer.takeMessage, which waits up to the
 * given milliseconds.
 */
package com.garnevo.skewer.unity.platformwrapper;

import com.garnevo.skewer.net.Environment;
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
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class XFlagControlTest {
    private UnitySession session;

    @Before
    public void setUp() throws Exception {
        session = new UnitySession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void initializeTakesOnlyTheFirstKnownEnvironment() {
        try {
            // Environment value 3 is refused with IllegalArgumentException and nothing is
            // initialized, so checks fail and sign-in requests are refused.
            XFlagControl.initializeFromUnity("Game", UnitySession.CLIENT_ID, "scheme", UnitySession.CLIENT_SECRET, 3, 10, 30);
            fail("an unknown env is refused");
        } catch (IllegalArgumentException expected) {
            assertFalse(XFlagControl.checkInitializeFromUnity());
            assertFalse(XFlagControl.requestSignInFromUnity("en", "US"));
        }
        session.initialize();
        assertTrue(XFlagControl.checkInitializeFromUnity());
        // Once initialized, a later call with other values leaves the endpoint at the session
        // server's.
        XFlagControl.initializeFromUnity("Other", "other", "other", new byte[1], 0, 1, 1);
        assertEquals(session.server.getApiEndpoint(), Environment.getApiEndpoint());
    }

    @Test
    public void signInReportsTheUserAndItsIds() throws Exception {
        session.initialize();
        assertEquals("OnSignInSuccess(user-1)", session.signIn("user-1"));
        assertTrue(XFlagControl.checkSignInFromUnity());
        assertEquals("user-1", XFlagControl.requestGetUserIdFromUnity());
        // The account id reported is the user's login email.
        assertEquals("user-1@mail.example", XFlagControl.requestGetAccountIdFromUnity());
    }

    @Test
    public void signInEndsInCancelOrFailure() throws Exception {
        session.initialize();
        // A null user leaves the browser and gives cancel; "stranger" is unknown to the server and
        // gives 125.
        assertEquals("OnSignInCancel(cancel)", session.signIn(null));
        assertEquals("OnSignInFailed(125)", session.signIn("stranger"));
        assertFalse(XFlagControl.checkSignInFromUnity());
        assertNull(XFlagControl.requestGetUserIdFromUnity());
    }

    @Test
    public void storedAccountIsSignedInAfterRestart() throws Exception {
        session.initialize();
        session.signIn("user-2");
        // The restart drops the singletons only, so the stored account is loaded again on
        // initialize.
        UnitySession.restartPlugin();
        session.initialize();
        assertTrue(XFlagControl.checkSignInFromUnity());
        assertEquals("user-2", XFlagControl.requestGetUserIdFromUnity());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        // Before initialize there is nothing to sign out, so this returns false.
        assertFalse(XFlagControl.requestSignOutFromUnity());
        session.initialize();
        session.signIn("user-1");
        assertTrue(XFlagControl.requestSignOutFromUnity());
        assertFalse(XFlagControl.checkSignInFromUnity());
        UnitySession.restartPlugin();
        session.initialize();
        // Sign-out also removed the stored account, so a restart does not bring it back.
        assertFalse(XFlagControl.checkSignInFromUnity());
    }

    @Test
    public void uploadThenRestoreGivesTheDataBack() throws Exception {
        session.initialize();
        session.signIn("user-1");
        assertTrue(XFlagControl.requestRestoreFromUnity());
        // Before any upload, restore fails with 201.
        assertEquals("OnRestoreFailed(201)", UnityPlayer.takeMessage(10000));
        assertTrue(XFlagControl.requestUploadFromUnity("game-user", "stage 4 cleared"));
        // The upload success message carries 0.
        assertEquals("OnUploadSuccess(0)", UnityPlayer.takeMessage(10000));
        assertTrue(XFlagControl.requestRestoreFromUnity());
        assertEquals("OnRestoreSuccess(stage 4 cleared)", UnityPlayer.takeMessage(10000));
    }

    @Test
    public void backupNeedsASignedInAccountAndArguments() throws Exception {
        session.initialize();
        // Without a signed-in account, both requests are refused at once.
        assertFalse(XFlagControl.requestUploadFromUnity("game-user", "data"));
        assertFalse(XFlagControl.requestRestoreFromUnity());
        session.signIn("user-1");
        assertFalse(XFlagControl.requestUploadFromUnity("", "data"));
        assertFalse(XFlagControl.requestUploadFromUnity("game-user", ""));
        // No refused request posts a message within 200 ms.
        assertNull(UnityPlayer.takeMessage(200));
    }

    @Test
    public void userRemovedOnTheServerIsSignedOutByTheNextUpload() throws Exception {
        session.initialize();
        session.signIn("user-1");
        // With the user removed on the server, the next upload fails with 104 and the plug-in
        // signs out.
        session.server.removeUser("user-1");
        assertTrue(XFlagControl.requestUploadFromUnity("game-user", "data"));
        assertEquals("OnUploadFailed(104)", UnityPlayer.takeMessage(10000));
        assertFalse(XFlagControl.checkSignInFromUnity());
    }
}
