/*
 * Picks an installed browser and shapes the login intent for it. forceUpdateBrowserPackageCache
 * must run first, because the other two methods read the kept browser, which is null until a
 * selection succeeds.
 */
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;

import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.token.XflagTokenException;

import java.util.ArrayList;

import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

/**
 * Chooses the browser that shows the login page, the way AppAuth's AuthorizationService does.
 */
public class BrowserSupport {
    private static final String CUSTOM_TABS_EXTRA_PREFIX = "android.support.customtabs.";

    private final Context context;
    private BrowserDescriptor browser;

    public BrowserSupport(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Selects the browser again from the installed packages and keeps it.
     */
    public void forceUpdateBrowserPackageCache() throws XflagTokenException {
        // Any browser matches. select returns null when none is installed, which becomes
        // BROWSER_NOT_FOUND and leaves the field null.
        browser = BrowserSelector.select(context, AnyBrowserMatcher.INSTANCE);
        if (browser == null) {
            throw new XflagTokenException(ErrorCode.BROWSER_NOT_FOUND, "no browser is installed");
        }
    }

    /**
     * A browser without Custom Tabs gets a plain VIEW intent.
     */
    public void removeCustomTabsExtraIfNeeded(@NonNull CustomTabsIntent customTabsIntent) {
        // A Custom Tabs browser keeps every extra, and an intent with no extras has nothing to
        // strip.
        if (browser.useCustomTab || customTabsIntent.intent.getExtras() == null) {
            return;
        }
        // Loops over a separate list of the keys while extras are removed from the intent.
        for (String key : new ArrayList<>(customTabsIntent.intent.getExtras().keySet())) {
            if (key.startsWith(CUSTOM_TABS_EXTRA_PREFIX)) {
                customTabsIntent.intent.removeExtra(key);
            }
        }
    }

    public Intent buildBrowserIntent(@NonNull Uri uri) {
        // Setting the package pins the intent to the selected browser, so no other app handles it.
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(browser.packageName);
    }
}
