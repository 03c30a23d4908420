package channel;

import messaging.MethodResult;
import results.Reply;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UI engine's channel registry (the engine is not part of this repository). The
 * app registers its handlers by name; whoever plays the engine's side delivers calls and messages
 * to them, and says what answers the messages that the app sends to the engine's side.
 */
public final class Channels {
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, MessageHandler> engineSide = new HashMap<>();

    public void register(String name, MethodCallHandler handler) {
        handlers.put(name, handler);
    }

    public void register(String name, MessageHandler handler) {
        handlers.put(name, handler);
    }

    public void call(String name, String method, Object arguments, Reply reply) {
        ((MethodCallHandler) handlers.get(name)).onMethodCall(new MethodResult(method, arguments, null), reply);
    }

    public void message(String name, Object message, ReplyHandler answer) {
        ((MessageHandler) handlers.get(name)).handle(message, new MethodResult(null, message, answer));
    }

    public void answerOnEngineSide(String name, MessageHandler engine) {
        engineSide.put(name, engine);
    }

    // Sends a message to the engine's side; with nothing there to answer, the answer is null.
    public void send(String name, Object message, ReplyHandler answer) {
        MessageHandler engine = engineSide.get(name);
        if (engine == null) {
            answer.onReply(null);
        } else {
            engine.handle(message, new MethodResult(null, message, answer));
        }
    }
}
