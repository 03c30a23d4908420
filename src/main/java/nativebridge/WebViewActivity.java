/*
 * Builds a WebView from the extras that openWithOptions put into its intent and loads the url with
 * the given headers. The screen finishes itself when an intent with the action "close action" is
 * broadcast. The receiver is registered in onCreate and unregistered in onDestroy, so it lives
 * exactly as long as the screen does.
 */
package nativebridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/** The in-app web screen: shows the url that openWithOptions hands it until the "close action" broadcast. */
public class WebViewActivity extends Activity {
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WebView webView = new WebView(this);
        // Both settings default to false when the extra is absent.
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra("enableDomStorage", false));
        Bundle headerBundle = intent.getBundleExtra(Browser.EXTRA_HEADERS);
        Map<String, String> headers = new HashMap<>();
        // Copies the Bundle back into a Map, because loadUrl takes the extra headers as a Map.
        for (String name : headerBundle.keySet()) {
            headers.put(name, headerBundle.getString(name));
        }
        webView.loadUrl(intent.getStringExtra("url"), headers);
        setContentView(webView);
        IntentFilter filter = new IntentFilter("close action");
        // RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the call without flags.
        // With the flag, other apps cannot deliver the close broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate, so a finished screen leaves no receiver behind.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
