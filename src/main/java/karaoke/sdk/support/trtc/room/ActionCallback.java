package karaoke.sdk.support.trtc.room;

/** The result of a room action: code 0 on success, else the error code with its message. */
public interface ActionCallback {
    /**
     * Local checks answer -1 with a message; SDK failures pass the SDK's code and text.
     */
    void onResult(int code, String msg);
}
