package im.bridge.core;

/** Settings of the next call: the room to use (0 makes the caller pick a new one). */
public class CallConfig {
    private static final CallConfig instance = new CallConfig();
    /**
     * There is one shared instance, and roomId stays 0 until someone sets it.
     */
    public int roomId;

    public static CallConfig getInstance() {
        return instance;
    }
}
