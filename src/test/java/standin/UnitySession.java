package standin;

import android.app.Activity;

import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.unity.platformwrapper.XFlagControl;
import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * A Unity host session for the tests: fresh plug-in singletons, the server with user-1 and
 * user-2, the browser, and Unity's activity.
 */
public final class UnitySession implements Closeable {
    public static final String CLIENT_ID = "test-game";
    public static final byte[] CLIENT_SECRET = "test-client-secret".getBytes(StandardCharsets.UTF_8);

    public final ServerStandIn server;
    public final BrowserStandIn browser;
    public final AndroidHost host;

    public UnitySession() throws Exception {
        restartPlugin();
        UnityPlayer.clearMessages();
        server = new ServerStandIn(CLIENT_ID, CLIENT_SECRET);
        server.addUser("user-1", "user-1@mail.example");
        server.addUser("user-2", "user-2@mail.example");
        browser = new BrowserStandIn(RuntimeEnvironment.getApplication());
        host = new AndroidHost(browser);
        UnityPlayer.currentActivity = host.launch(Activity.class);
    }

    /** Initializes as a game does, in the sandbox, pointed at the server. */
    public void initialize() {
        XFlagControl.initializeFromUnity("Game", CLIENT_ID, "com.garnevo.skewer.account", CLIENT_SECRET, 2, 10, 30);
        Environment.setEndpoint(server);
    }

    /** Signs in through the browser as user (null: the user leaves); the Unity message that ends it. */
    public String signIn(String user) throws Exception {
        browser.signInAs(user);
        XFlagControl.requestSignInFromUnity("ja", "JP");
        host.settle(20000);
        return UnityPlayer.takeMessage(1000);
    }

    /** A plug-in restart: the singletons are gone, the stored preferences stay. */
    public static void restartPlugin() throws Exception {
        forget(XFlagControl.class, "instance");
        forget(XflagAccountProvider.class, "provider");
    }

    private static void forget(Class<?> singleton, String name) throws Exception {
        Field field = singleton.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Override
    public void close() {
        server.close();
    }
}
