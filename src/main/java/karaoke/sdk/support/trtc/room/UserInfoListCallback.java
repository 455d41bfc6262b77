package karaoke.sdk.support.trtc.room;

import java.util.List;

/**
 * Unlike RoomInfoListCallback, onResult is abstract, so a lambda fits here.
 */
public interface UserInfoListCallback {
    /** The list is never null: empty on error. */
    void onResult(int code, String msg, List<UserInfo> userInfo);
}
