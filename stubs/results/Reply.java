package results;

/** Stand-in for the UI engine's answer to a method call (the engine is not part of this repository). */
public interface Reply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
