package karaoke.sdk.support.trtc.room.impl.service.signaling;

/** The data of a room invitation (Gson): the service's template with the command and its room. */
public class SignallingData {
    public int version;
    public String businessID;
    public String platform;
    public DataInfo data;

    public static class DataInfo {
        public String cmd;
        public String content;
        /**
         * This is an int, so a non-numeric room id arrives as 0 from createSignallingData.
         */
        public int roomId;
    }
}
