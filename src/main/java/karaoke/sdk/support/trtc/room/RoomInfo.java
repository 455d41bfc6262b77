package karaoke.sdk.support.trtc.room;

/** A room as others see it, from its IM group. */
public class RoomInfo {
    /**
     * Filled from the IM group: roomId is its group id, ownerId its owner.
     */
    public String roomId;
    public String roomName;
    public String coverUrl;
    public String ownerId;
    public int memberCount;
}
