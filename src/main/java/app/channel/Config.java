/*
 * openWithOptions copies these options into the intent extras of WebViewActivity.
 */
package app.channel;

import java.util.HashMap;
import java.util.Map;

/** The options of the in-app web screen. */
public final class Config {
    public boolean enableJavaScript;
    public boolean enableDomStorage;
    public Map<String, String> headers = new HashMap<>();
}
