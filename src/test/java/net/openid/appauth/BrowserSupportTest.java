/*
 * Tests BrowserSupport with Robolectric's package manager. With no browser installed, refreshing
 * the browser cache throws 126. With BrowserStandIn installed, Custom Tabs extras are removed from
 * a tab intent while other extras are kept, and buildBrowserIntent gives an ACTION_VIEW intent
 * aimed at that package.
 */
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.garnevo.skewer.token.XflagTokenException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BrowserStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BrowserSupportTest {
    private final BrowserSupport support = new BrowserSupport(RuntimeEnvironment.getApplication());

    @Test
    public void noBrowserGives126() {
        try {
            support.forceUpdateBrowserPackageCache();
            fail("no browser is installed");
        } catch (XflagTokenException e) {
            assertEquals(126, e.getCode());
        }
    }

    @Test
    public void browserWithoutCustomTabsGetsAPlainViewIntent() throws Exception {
        // Only the construction is needed; the instance is not kept.
        new BrowserStandIn(RuntimeEnvironment.getApplication());
        support.forceUpdateBrowserPackageCache();
        CustomTabsIntent tab = new CustomTabsIntent.Builder().setToolbarColor(0xff0000ff).build();
        tab.intent.putExtra("other", "kept");
        support.removeCustomTabsExtraIfNeeded(tab);
        // The toolbar color, a Custom Tabs extra, is removed.
        assertNull(tab.intent.getExtras().get(CustomTabsIntent.EXTRA_TOOLBAR_COLOR));
        assertEquals("kept", tab.intent.getStringExtra("other"));
        Intent view = support.buildBrowserIntent(Uri.parse("https://help.example/"));
        assertEquals(BrowserStandIn.PACKAGE, view.getPackage());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }
}
