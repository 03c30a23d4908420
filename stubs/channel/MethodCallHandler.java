package channel;

import messaging.MethodResult;
import results.Reply;

/** Stand-in for the UI engine's receiver of method calls on a channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodResult call, Reply reply);
}
