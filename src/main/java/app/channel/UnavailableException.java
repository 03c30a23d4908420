/*
 * Unchecked, so it leaves openWithOptions as is; ErrorMapper then answers with its simple name
 * first.
 */
package app.channel;

/** Thrown by a URL operation that needs the activity when none is attached. */
public class UnavailableException extends RuntimeException {
    public UnavailableException() {
        super("No activity is attached");
    }
}
