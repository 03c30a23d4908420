package messaging;

import channel.ReplyHandler;

import java.util.Map;

/**
 * Stand-in for the UI engine's call object (the engine is not part of this repository): a method
 * call or a plain message from the engine's side. A plain message is answered with send.
 */
public class MethodResult {
    public final String method;
    public final Object arguments;
    private final ReplyHandler answer;

    public MethodResult(String method, Object arguments, ReplyHandler answer) {
        this.method = method;
        this.arguments = arguments;
        this.answer = answer;
    }

    // The named argument when the arguments are a map, else null.
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }

    public void send(Object result) {
        answer.onReply(result);
    }
}
