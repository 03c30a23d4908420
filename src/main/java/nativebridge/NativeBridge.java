/*
 * Backs the url operations. checkUrl asks the package manager whether any activity views the url,
 * and queryCapability whether any service offers custom tabs. openWithOptions uses
 * queryCapability's answer to choose between the browser's in-app tab and WebViewActivity. Opening
 * needs an attached activity, while the queries need only the context. Header maps travel as
 * Bundles because intent extras carry Bundles, not Maps.
 */
package nativebridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.util.Map;

import app.channel.Config;
import app.channel.Target;
import app.channel.UnavailableException;

/** Opens URLs: in an outside app, in the browser's in-app tab, or in the app's own web screen. */
public final class NativeBridge {
    public final Context context;
    // Null until an activity attaches it.
    public Activity activity;

    public NativeBridge(Context context) {
        this.context = context;
    }

    /**
     * Uri.parse does not validate, so a url with an unknown scheme resolves to no activity and
     * gives false, as the nosuchscheme test shows.
     */
    public boolean checkUrl(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Each header becomes a string entry under its own name, and an empty map gives an empty
     * Bundle. WebViewActivity reads the Bundle back into a Map for loadUrl.
     */
    public static Bundle buildHeaders(Map<String, String> headers) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            bundle.putString(header.getKey(), header.getValue());
        }
        return bundle;
    }

    public boolean openWithOptions(String url, Boolean enabled, Config config, Target target) {
        if (activity == null) {
            throw new UnavailableException();
        }
        Intent intent;
        // The tab is used only when the caller asks for it and some service answers the
        // custom-tabs action. Otherwise the url goes to the app's own web screen, even with
        // enabled true.
        if (enabled && queryCapability()) {
            // A VIEW intent that carries the session extra opens in the browser's in-app tab.
            Bundle session = new Bundle();
            // A null binder still puts the session key into the extras, and that key's presence is
            // what marks the intent for the tab; no session object is attached.
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtras(session)
                    .putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", target.showTitle ? 1 : 0);
        } else {
            intent = new Intent(activity, WebViewActivity.class).putExtra("url", url)
                    .putExtra("enableJavaScript", config.enableJavaScript)
                    .putExtra("enableDomStorage", config.enableDomStorage)
                    .putExtra(Browser.EXTRA_HEADERS, buildHeaders(config.headers));
        }
        // Only a missing handler is caught and turned into false; any other failure passes out to
        // the caller.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Flags 0 lists every service that answers the custom-tabs action; any one of them is enough.
     */
    public boolean queryCapability() {
        Intent service = new Intent("android.support.customtabs.action.CustomTabsService");
        return !context.getPackageManager().queryIntentServices(service, 0).isEmpty();
    }
}
