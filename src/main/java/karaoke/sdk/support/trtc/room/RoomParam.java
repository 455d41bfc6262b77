package karaoke.sdk.support.trtc.room;

/** How a room is made: its name, cover, whether seats need the owner's consent, and its seat count. */
public class RoomParam {
    public String roomName;
    public String coverUrl;
    public boolean needRequest;
    /**
     * Must be above 0 to create a room; the whole param is stored as group JSON.
     */
    public int seatCount;
}
