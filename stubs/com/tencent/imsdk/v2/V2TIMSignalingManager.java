// Stand-in for the IM SDK (see V2TIMManager): signaling invitations in the shared store, with their
// invitees and timeouts; each answer reaches the other side's signaling listeners.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.V2TIMManager.*;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMSignalingManager {
    static final Map<String, Invitation> invitations = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int nextId = 1;
    private final List<V2TIMSignalingListener> listeners = new CopyOnWriteArrayList<>();

    static class Invitation {
        String inviteID, inviter;
        List<String> invitees, pending;
        Runnable timeout;
    }

    public void addSignalingListener(V2TIMSignalingListener listener) {
        listeners.add(listener);
    }

    public void removeSignalingListener(V2TIMSignalingListener listener) {
        listeners.remove(listener);
    }

    /** Answers the invite id, or null when the invitation could not be sent. */
    public String invite(String invitee, String data, boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo, int timeout, V2TIMCallback callback) {
        // The onlineUserOnly and offlinePushInfo arguments are ignored here, so every invitee gets
        // the event and no push is set up; in the SDK, onlineUserOnly limits the invitation to
        // online users with no offline push, and offlinePushInfo sets what that push shows.
        return ready(callback) && ok(callback, !TextUtils.isEmpty(invitee), ERR_INVALID_PARAMETERS, "invitee is empty")
                && ok(callback, users.containsKey(invitee), ERR_USER_NOT_FOUND, "user not found: " + invitee)
                ? start("", Collections.singletonList(invitee), data, timeout, callback) : null;
    }

    /** The inviter and the invitees must be members of the group. */
    public String inviteInGroup(String groupID, List<String> inviteeList, String data, boolean onlineUserOnly, int timeout, V2TIMCallback callback) {
        List<String> members = V2TIMGroupManager.memberIds(groupID);
        return ready(callback) && ok(callback, members != null, ERR_GROUP_NOT_FOUND, "group not found: " + groupID)
                && ok(callback, members.contains(me()), ERR_NO_PERMISSION, "not a member of " + groupID)
                && ok(callback, inviteeList != null && !inviteeList.isEmpty() && members.containsAll(inviteeList), ERR_INVALID_PARAMETERS, "invitees must be members")
                ? start(groupID, inviteeList, data, timeout, callback) : null;
    }

    /** A timeout (seconds) over 0 ends the invitation for whoever has not answered by then. */
    private String start(String groupID, List<String> invitees, String data, int timeout, V2TIMCallback callback) {
        Invitation inv = new Invitation();
        inv.inviteID = "invite-" + nextId++;
        inv.inviter = me();
        inv.invitees = new ArrayList<>(invitees);
        inv.pending = new ArrayList<>(invitees);
        invitations.put(inv.inviteID, inv);
        if (timeout > 0) {
            inv.timeout = () -> {
                invitations.remove(inv.inviteID);
                List<String> audience = new ArrayList<>(inv.pending);
                audience.add(inv.inviter);
                tell(audience, listeners, l -> l.onInvitationTimeout(inv.inviteID, inv.pending));
            };
            handler.postDelayed(inv.timeout, timeout * 1000L);
        }
        succeed(callback);
        tell(invitees, listeners, l -> l.onReceiveNewInvitation(inv.inviteID, inv.inviter, groupID, inv.invitees, data));
        return inv.inviteID;
    }

    /** The invitation, when me may answer it (as an invitee) or cancel it (as the inviter); else null after failing callback. */
    private static Invitation find(String inviteID, boolean inviter, V2TIMCallback callback) {
        Invitation inv = invitations.get(inviteID);
        boolean ok = ready(callback) && ok(callback, inv != null, ERR_SDK_SIGNALING_INVALID_INVITE_ID, "invitation not found: " + inviteID)
                && ok(callback, inviter ? inv.inviter.equals(me()) : inv.pending.remove(me()), ERR_SDK_SIGNALING_NO_PERMISSION, "not yours to answer");
        if (ok && (inviter || inv.pending.isEmpty())) {
            invitations.remove(inviteID);
            if (inv.timeout != null) {
                handler.removeCallbacks(inv.timeout);
            }
        }
        return ok ? inv : null;
    }

    public void cancel(String inviteID, String data, V2TIMCallback callback) {
        Invitation inv = find(inviteID, true, callback);
        if (inv != null) {
            succeed(callback);
            tell(inv.pending, listeners, l -> l.onInvitationCancelled(inviteID, inv.inviter, data));
        }
    }

    public void accept(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, data, true, callback);
    }

    public void reject(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, data, false, callback);
    }

    private void answer(String inviteID, String data, boolean accept, V2TIMCallback callback) {
        Invitation inv = find(inviteID, false, callback);
        if (inv != null) {
            String me = me();
            List<String> audience = new ArrayList<>(inv.invitees);
            audience.add(inv.inviter);
            audience.remove(me);
            succeed(callback);
            tell(audience, listeners, accept ? l -> l.onInviteeAccepted(inviteID, me, data) : l -> l.onInviteeRejected(inviteID, me, data));
        }
    }
}
