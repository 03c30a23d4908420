/*
 * Checks the five url operations through EngineConsole.answer, where "url N [args]" sends a
 * message to url/N and the reply prints as a one-element list such as [true]. Operation 0 checks a
 * url and 1 opens it outside with headers. Operation 2 opens the tab or the web screen, 3 asks
 * whether a custom-tabs service exists, and 4 closes the web screen. Every test starts with one
 * browser activity that views https urls.
 */
package app.channel;

import static example.EngineConsole.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Browser;
import android.view.ViewGroup;
import android.webkit.WebView;

import by.aprelteam.store.MainActivity;
import example.EngineConsole;
import nativebridge.NativeBridge;
import nativebridge.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlPartTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = EngineConsole.launch();
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the https scheme is registered, so any other scheme finds no handler.
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
    }

    @Test
    public void checkUrlTellsWhetherAnAppOpensIt() throws Exception {
        assertEquals("[true]", answer(activity, "url 0 [\"https://example.org\"]"));
        // A scheme nothing handles answers false without starting anything.
        assertEquals("[false]", answer(activity, "url 0 [\"nosuchscheme:x\"]"));
    }

    @Test
    public void openOutsideSendsTheHeaders() throws Exception {
        assertEquals("[true]", answer(activity, "url 1 [\"https://example.org\", {\"X-Token\": \"t\"}]"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org", view.getDataString());
        // Headers reach the outside app as the Browser.EXTRA_HEADERS Bundle.
        assertEquals("t", view.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Token"));
        // From here an unresolvable start throws, and operation 1 answers it as false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("[false]", answer(activity, "url 1 [\"nosuchscheme:x\", {}]"));
    }

    @Test
    public void withoutAnActivityOpeningAnswersAnError() throws Exception {
        // Builds a bridge with no activity attached. Operations 1 and 2 both need one, so their
        // answer is the error list headed by the exception's simple name.
        NativeBridge detached = new NativeBridge(activity);
        activity.channels.register("url/1", new PluginCallHandler(detached, 1));
        activity.channels.register("url/2", new PluginCallHandler(detached, 2));
        assertTrue(answer(activity, "url 1 [\"https://example.org\", {}]").startsWith("[UnavailableException"));
        // Operation 2's arguments are url, enabled, the Config map and the Target map, in that
        // order.
        assertTrue(answer(activity, "url 2 [\"https://example.org\", false, {}, {}]").startsWith("[UnavailableException"));
    }

    @Test
    public void webScreenLoadsTheUrlWithItsOptionsUntilClosed() throws Exception {
        // enabled is false, so the web screen opens even if a tab were available.
        assertEquals("[true]", answer(activity,
                "url 2 [\"https://example.org\", false, {\"enableJavaScript\": true, \"headers\": {\"X-Token\": \"t\"}}, {}]"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Replays the started intent into a real WebViewActivity to see what it loaded.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // setContentView makes the WebView the only child of the content frame.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org", shadowOf(web).getLastLoadedUrl());
        assertEquals("t", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Token"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Operation 4 takes no arguments, answers null, and leaves the open screen finishing.
        assertEquals("[null]", answer(activity, "url 4"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inAppTabOnceABrowserOffersIt() throws Exception {
        // Without a custom-tabs service operation 3 answers false; registering one service with
        // that action turns it true.
        assertEquals("[false]", answer(activity, "url 3"));
        ComponentName tabs = new ComponentName("com.example.browser", "Tabs");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        assertEquals("[true]", answer(activity, "url 3"));
        // With enabled true and a service present, operation 2 starts a VIEW intent instead of
        // WebViewActivity, and showTitle true becomes title visibility 1.
        assertEquals("[true]", answer(activity, "url 2 [\"https://example.org\", true, {}, {\"showTitle\": true}]"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.org", tab.getDataString());
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
    }
}
