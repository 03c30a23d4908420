package channel;

/** Stand-in for the UI engine's receiver of the answer to a message sent to the engine's side. */
public interface ReplyHandler {
    void onReply(Object reply);
}
