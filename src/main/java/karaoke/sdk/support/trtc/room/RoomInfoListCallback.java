package karaoke.sdk.support.trtc.room;

import java.util.List;

/**
 * With no abstract method this cannot be a lambda; implement it as a class.
 */
public interface RoomInfoListCallback {
    /** The rooms found (unknown ids are left out); empty on error. Does nothing unless overridden. */
    default void onResult(int code, String msg, List<RoomInfo> roomInfos) {
    }
}
