package channel;

import messaging.MethodResult;

/** Stand-in for the UI engine's receiver of plain messages on a channel; it answers with send. */
public interface MessageHandler {
    void handle(Object message, MethodResult methodResult);
}
