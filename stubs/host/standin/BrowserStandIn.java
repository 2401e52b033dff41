/*
 * Stand-in for a web browser app (a host program, not the project's code): a package with a
 * signature and a VIEW/BROWSABLE http+https activity, registered in Robolectric's package
 * manager, so that AppAuth's BrowserSelector finds it. Opening a page fetches it as the user who
 * signs in and follows the page to its redirect, which it hands back as a VIEW intent.
 */
package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

public final class BrowserStandIn {
    public static final String PACKAGE = "org.standin.browser";

    private String user;
    private Uri lastOpened;

    /** Installs the browser package in the context's package manager. */
    public BrowserStandIn(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The user who signs in on the pages opened from now on; null: the user leaves the page. */
    public void signInAs(String user) {
        this.user = user;
    }

    public Uri lastOpened() {
        return lastOpened;
    }

    /** Opens the page of a VIEW intent; returns the redirect it ends at, or null when the user leaves. */
    public Intent open(Intent view) throws IOException {
        lastOpened = view.getData();
        if (user == null) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(lastOpened.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(ServerStandIn.USER_HEADER, user);
        try {
            String location = connection.getHeaderField("Location");
            if (location == null) {
                throw new IOException("the page answered " + connection.getResponseCode() + " without a redirect");
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        } finally {
            connection.disconnect();
        }
    }
}
