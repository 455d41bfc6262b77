/*
 * Connects the IM SDK to the current karaoke room. The private constructor runs once through
 * getInstance and registers message, group and signaling listeners. Group-scoped events reach
 * KaraokeRoomImpl.sInstance only when their group id equals roomId, while invitation events are
 * filtered by the businessID in their JSON data. The room receives them as emit calls that put a
 * key string before each value, or through onDismissed and onSeats. createSignallingData writes
 * the same BUSINESS_ID that parse checks for.
 */
package karaoke.sdk.support.trtc.room.impl.service.signaling;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import karaoke.sdk.support.trtc.room.impl.KaraokeRoomImpl;

/**
 * The room's IM side: keeps the id of the room entered, makes the invitations' signalling data,
 * and hands group, message and signaling events of that room to the current KaraokeRoomImpl.
 */
public class RoomService {
    /**
     * Marks signalling data as this room's: createSignallingData writes it and parse requires it,
     * so invitations from other services are dropped.
     */
    public static final String BUSINESS_ID = "karaoke";
    /**
     * Built lazily by getInstance; building it registers the IM listeners.
     */
    private static RoomService sInstance;
    /** The room (IM group id) entered, or null. */
    public String roomId;
    private final Gson gson = new Gson();

    /**
     * Synchronized so that two first calls at once cannot build two instances and register two
     * sets of listeners.
     */
    public static synchronized RoomService getInstance() {
        if (sInstance == null) {
            sInstance = new RoomService();
        }
        return sInstance;
    }

    private RoomService() {
        V2TIMManager.getInstance().addSimpleMsgListener(new V2TIMSimpleMsgListener() {
            @Override
            public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
                // Only text for the group held in roomId is passed on; the sender becomes userId,
                // userName and userAvatar.
                KaraokeRoomImpl room = room(groupID);
                if (room != null) {
                    room.emit("onRecvRoomTextMsg", "message", text, "userInfo", user(sender));
                }
            }

            @Override
            public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
                KaraokeRoomImpl room = room(groupID);
                try {
                    // The bytes are decoded as UTF-8 JSON even when no room matches; any input
                    // fastjson rejects throws a RuntimeException, which the catch below swallows.
                    JSONObject custom = JSON.parseObject(new String(customData, StandardCharsets.UTF_8));
                    // A null parse result is skipped, just like an unmatched group.
                    if (room != null && custom != null) {
                        room.emit("onRecvRoomCustomMsg", "cmd", custom.getString("cmd"),
                                "message", custom.getString("message"), "userInfo", user(sender));
                    }
                } catch (RuntimeException e) {
                    // not a room command: ignored
                }
            }
        });
        V2TIMManager.getInstance().addGroupListener(new V2TIMGroupListener() {
            @Override
            public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
                KaraokeRoomImpl room = room(groupID);
                // The room check sits in the loop condition, so an unmatched group emits nothing;
                // each member produces one onAudienceEnter, in list order.
                for (int i = 0; room != null && i < memberList.size(); i++) {
                    room.emit("onAudienceEnter", "userInfo", user(memberList.get(i)));
                }
            }

            @Override
            public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
                KaraokeRoomImpl room = room(groupID);
                if (room != null) {
                    room.emit("onAudienceExit", "userInfo", user(member));
                }
            }

            @Override
            public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
                KaraokeRoomImpl room = room(groupID);
                if (room != null) {
                    // Dismissal of the group held in roomId goes to onDismissed.
                    room.onDismissed();
                }
            }

            @Override
            public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
                KaraokeRoomImpl room = room(groupID);
                if (room != null) {
                    // Each attribute change of the group held in roomId is handed to onSeats with
                    // the group id and the map received.
                    room.onSeats(groupID, groupAttributeMap, false);
                }
            }
        });
        V2TIMManager.getSignalingManager().addSignalingListener(new V2TIMSignalingListener() {
            @Override
            public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
                // New invitations are not matched against roomId: they pass when their data parses
                // with this businessID and has a data section, which supplies cmd, content and
                // roomId.
                SignallingData signallingData = parse(data);
                KaraokeRoomImpl room = KaraokeRoomImpl.sInstance;
                if (room != null && signallingData != null && signallingData.data != null) {
                    room.emit("onReceiveNewInvitation", "inviteId", inviteID, "inviter", inviter,
                            "cmd", signallingData.data.cmd, "content", signallingData.data.content,
                            "roomId", signallingData.data.roomId);
                }
            }

            @Override
            public void onInviteeAccepted(String inviteID, String invitee, String data) {
                // Answers go through answer, which also accepts empty data; the user key is
                // invitee for accept and reject, and inviter for cancel.
                answer("onInviteeAccepted", inviteID, "invitee", invitee, data);
            }

            @Override
            public void onInviteeRejected(String inviteID, String invitee, String data) {
                answer("onInviteeRejected", inviteID, "invitee", invitee, data);
            }

            @Override
            public void onInvitationCancelled(String inviteID, String inviter, String data) {
                answer("onInvitationCancelled", inviteID, "inviter", inviter, data);
            }
        });
    }

    /** The room, when groupID is the room entered. */
    private KaraokeRoomImpl room(String groupID) {
        KaraokeRoomImpl room = KaraokeRoomImpl.sInstance;
        // For example, with roomId "1001" group "1001" gives the room, while "1002" or a null
        // group gives null; while roomId is null, no group matches.
        return room != null && groupID != null && groupID.equals(roomId) ? room : null;
    }

    /** Tells the room of an answer to an invitation, unless its data is another service's. */
    private void answer(String type, String inviteID, String key, String user, String data) {
        KaraokeRoomImpl room = KaraokeRoomImpl.sInstance;
        // Null or empty data counts as the room's; any other data must parse with BUSINESS_ID, or
        // the event is dropped.
        if (room != null && (TextUtils.isEmpty(data) || parse(data) != null)) {
            room.emit(type, "inviteId", inviteID, key, user);
        }
    }

    /**
     * Copies the member's id, nickname and face URL into the user object the room's events carry.
     */
    private static JSONObject user(V2TIMGroupMemberInfo member) {
        JSONObject user = new JSONObject();
        user.put("userId", member.getUserID());
        user.put("userName", member.getNickName());
        user.put("userAvatar", member.getFaceUrl());
        return user;
    }

    /** The room's signalling data, or null when data is not the room's. */
    private SignallingData parse(String data) {
        try {
            // Gson returns null for null or empty text, which becomes a null result; malformed
            // JSON throws and the catch turns it into null.
            SignallingData signallingData = gson.fromJson(data, SignallingData.class);
            return signallingData != null && BUSINESS_ID.equals(signallingData.businessID) ? signallingData : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A new copy of the service's template for the room entered. */
    public SignallingData createSignallingData() {
        SignallingData signallingData = new SignallingData();
        // Version 1 and platform "android" are fixed; cmd and content are left null for the caller
        // to fill.
        signallingData.version = 1;
        signallingData.businessID = BUSINESS_ID;
        signallingData.platform = "android";
        signallingData.data = new SignallingData.DataInfo();
        try {
            // Integer.parseInt throws NumberFormatException on a null or non-numeric id, so "1001"
            // gives 1001 while a null or non-numeric roomId gives 0.
            signallingData.data.roomId = Integer.parseInt(roomId);
        } catch (NumberFormatException e) {
            signallingData.data.roomId = 0;
        }
        return signallingData;
    }
}
