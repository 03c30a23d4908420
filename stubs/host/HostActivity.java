package host;

import android.app.Activity;
import android.view.KeyEvent;

import channel.Channels;
import channel.ReplyHandler;

import java.util.ArrayDeque;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the UI engine's activity (the engine is not part of this repository). It holds the
 * engine's channels and offers each key it receives to the engine's side first; the engine's
 * answer comes back through the reply handler that the app hands on, and a key the engine did not
 * handle goes on to Android's own handling.
 */
public class HostActivity extends Activity implements KeyEventSink {
    public static final String KEY_EVENTS = "keys";
    public final Channels channels = new Channels();
    private final ArrayDeque<KeyEvent> pendingKeys = new ArrayDeque<>();
    private ReplyHandler keyEventReplyHandler;

    public void setKeyEventReplyHandler(ReplyHandler handler) {
        keyEventReplyHandler = handler;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyEventReplyHandler == null) {
            return super.dispatchKeyEvent(event);
        }
        pendingKeys.add(event);
        String type = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";
        channels.send(KEY_EVENTS, new JSONObject(Map.of("type", type, "keyCode", event.getKeyCode())), keyEventReplyHandler);
        return true;
    }

    @Override // host.KeyEventSink
    public void onHandled(boolean handled) {
        KeyEvent event = pendingKeys.poll();
        if (!handled && event != null) {
            super.dispatchKeyEvent(event);
        }
    }
}
