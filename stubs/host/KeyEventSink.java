package host;

/** Stand-in for the UI engine's receiver of its answer to a key event: whether the engine handled it. */
public interface KeyEventSink {
    void onHandled(boolean handled);
}
