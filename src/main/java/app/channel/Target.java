/*
 * openWithOptions sends showTitle to the in-app tab as 1 or 0.
 */
package app.channel;

/** The options of the browser's in-app tab. */
public final class Target {
    public boolean showTitle;
}
