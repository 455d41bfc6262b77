/*
 * A user's id, nickname and avatar URL, as GetUserInfoListTask fills them.
 */
package karaoke.sdk.support.trtc.room;

public class UserInfo {
    public String userId;
    public String userName;
    public String userAvatar;
}
