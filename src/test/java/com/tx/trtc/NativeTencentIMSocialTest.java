/*
 * Drives the NativeTencentIM bridge module end to end under Robolectric. Each test logs in as a
 * fresh user, calls group, friend, black list, user status and signaling methods through the host,
 * and checks two things: the reply recorded for each call and the listener events recorded under
 * callback names. Replies are read back from the host by method name, so every assertion reads the
 * reply of the call just made. Calls made for the other two users wrap the same call helper in
 * V2TIMManager.asUser, and events they cause are checked on the logged-in user's listeners.
 */
package com.tx.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import im.bridge.core.UserSigGenerator;

/** Groups, members, attributes, applications, friends, black list, user status and signaling through NativeTencentIM. */
@RunWith(RobolectricTestRunner.class)
public class NativeTencentIMSocialTest {
    /**
     * Module name passed to every host.call in this class.
     */
    private static final String IM = "NativeTencentIM";
    /**
     * Started anew in setUp; replies and events are read back from it by name.
     */
    private ExampleHost host;
    /**
     * User ids a (the logged-in user), b and c, and group id g. All four share one
     * System.nanoTime() suffix, so ids from different tests differ.
     */
    private String a, b, c, g;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        // Read once so the four ids share a suffix. If n were 42, a would be "alice42", g
        // "group42", and the "$g-m" used later would become "group42-m".
        long n = System.nanoTime();
        a = "alice" + n;
        b = "bob" + n;
        c = "carol" + n;
        g = "group" + n;
        // initSDK comes before login, and its app id is the same 1400000001 passed to
        // UserSigGenerator below.
        host.call(IM, "initSDK", ExampleHost.json("{sdkAppId:1400000001}"), "cb:initSDK");
        // Goes through the call helper so "$a" is replaced with a's id; the signature is generated
        // for that same id with the key "key".
        call("login", "{userId:'$a', userSig:'" + UserSigGenerator.generate(a, 1400000001, "key") + "'}");
        // Runs an empty block as b and as c before any test body; the tests later act as these
        // users through the as helper.
        V2TIMManager.asUser(b, () -> { });
        V2TIMManager.asUser(c, () -> { });
    }

    @After
    public void tearDown() throws Exception {
        // Removes all four listener kinds after every test, including kinds the test never added.
        // Every reply is recorded under the one callback name "cb:removed".
        for (String listener : new String[]{"removeGroupListener", "removeFriendListener", "removeSignalingListener", "removeIMSDKListener"}) {
            host.call(IM, listener, new JSONObject(), "cb:removed");
        }
    }

    /** Calls method with params, where $a $b $c $g stand for this test's users and group; answers the last reply. */
    private JSONObject call(String method, String params) throws Exception {
        // Substitutes $a, $b, $c and $g in that order, then sends the call with callback "cb:"
        // plus the method name and reads the reply back by method name. For example,
        // "{groupId:'$g-m'}" becomes "{groupId:'group42-m'}".
        host.call(IM, method, ExampleHost.json(params.replace("$a", a).replace("$b", b).replace("$c", c).replace("$g", g)), "cb:" + method);
        return host.last(method);
    }

    /** The same call, made by another user. */
    private JSONObject as(String user, String method, String params) {
        // A one-element array lets the block store the reply for the code after asUser returns.
        JSONObject[] reply = new JSONObject[1];
        V2TIMManager.asUser(user, () -> {
            try {
                // call's checked exception is rethrown unchecked, so a failure inside asUser
                // surfaces as a RuntimeException.
                reply[0] = call(method, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Stays null unless the block ran and call returned.
        return reply[0];
    }

    /**
     * Keeps the last entry recorded under callback whose "type" equals type, and returns null when
     * none matches; the timeout check relies on that null. For entries onMemberEnter,
     * onMemberLeave, onMemberEnter, asking for onMemberEnter yields the third.
     */
    private JSONObject event(String callback, String type) {
        JSONObject found = null;
        for (JSONObject json : host.all(callback)) {
            // Overwrites instead of breaking, so a later match replaces an earlier one.
            found = type.equals(json.getString("type")) ? json : found;
        }
        return found;
    }

    /** Adds a listener whose events are recorded under its name without "add". */
    private void listen(String method) throws Exception {
        // Drops the three-letter "add" prefix, so "addGroupListener" records under
        // "cb:GroupListener", the name event() reads.
        host.call(IM, method, new JSONObject(), "cb:" + method.substring(3));
    }

    /** Calls a method that takes only a callback. */
    private JSONObject call(String method) throws Exception {
        // Uses the host.call form without a params object, for methods such as getJoinedGroupList
        // and getGroupApplicationList.
        host.call(IM, method, "cb:" + method);
        return host.last(method);
    }

    @Test
    public void groupsCreateJoinQuitSetSearchTransferDismiss() throws Exception {
        // Added first so onGroupCreated from the next call is recorded.
        listen("addGroupListener");
        JSONObject created = call("createGroupWithMemberList", "{groupType:'Public', groupId:'$g', groupName:'Team', memberList:['$b']}");
        assertEquals(0, created.getIntValue("code"));
        assertEquals(g, created.getString("groupId"));
        assertEquals(g, event("GroupListener", "onGroupCreated").getString("groupId"));
        assertEquals(g, call("getJoinedGroupList").getJSONArray("groupInfoList").getJSONObject(0).getString("groupId"));

        assertEquals(0, call("setGroupInfo", "{groupId:'$g', notification:'hello'}").getIntValue("code"));
        JSONObject info = call("getGroupsInfo", "{groupIdList:['$g']}").getJSONArray("groupInfoResultList").getJSONObject(0).getJSONObject("groupInfo");
        assertEquals("hello", info.getString("notification"));
        // Two members: the creator a and b from memberList.
        assertEquals(2, info.getIntValue("memberCount"));
        assertEquals(a, info.getString("owner"));
        // The test expects the lowercase partial keyword "tea" to find the group named "Team".
        assertEquals(1, call("searchGroups", "{keywordList:['tea']}").getJSONArray("groupInfoList").size());

        // A second group with id g plus "-m" carries the join and quit steps, leaving g's
        // membership as it was.
        assertEquals(0, call("createGroup", "{groupType:'Meeting', groupId:'$g-m', groupName:'Talk'}").getIntValue("code"));
        // b's join and quit are expected to appear as events on the listener a added.
        assertEquals(0, as(b, "joinGroup", "{groupId:'$g-m', message:'hi'}").getIntValue("code"));
        assertEquals(b, event("GroupListener", "onMemberEnter").getJSONArray("memberList").getJSONObject(0).getString("userId"));
        assertEquals(0, as(b, "quitGroup", "{groupId:'$g-m'}").getIntValue("code"));
        assertEquals(b, event("GroupListener", "onMemberLeave").getJSONObject("member").getString("userId"));
        assertEquals(0, call("deleteGroup", "{groupId:'$g-m'}").getIntValue("code"));

        // Ownership moves to b first; mistakesAnswerTheirCodes shows b's dismiss answers 10007
        // while b is a plain member.
        assertEquals(0, call("transferGroupOwner", "{groupId:'$g', userId:'$b'}").getIntValue("code"));
        assertEquals(0, as(b, "dismissGroup", "{groupId:'$g'}").getIntValue("code"));
        assertEquals(b, event("GroupListener", "onGroupDismissed").getJSONObject("opUser").getString("userId"));
        // Empty only because g was dismissed and the "-m" group was deleted earlier.
        assertTrue(call("getJoinedGroupList").getJSONArray("groupInfoList").isEmpty());
    }

    @Test
    public void membersRolesMuteKickInviteSearch() throws Exception {
        listen("addGroupListener");
        // memberList mixes a bare id with an object carrying an explicit role of 200 for c.
        call("createGroupWithMemberList", "{groupType:'Work', groupId:'$g', memberList:['$b', {userId:'$c', role:200}]}");
        JSONArray members = call("getGroupMemberList", "{groupId:'$g', filter:0, nextSeq:0}").getJSONArray("memberInfoList");
        assertEquals(3, members.size());
        // The first entry is expected to carry role 400.
        assertEquals(400, members.getJSONObject(0).getIntValue("role"));

        assertEquals(0, call("setGroupMemberRole", "{groupId:'$g', userId:'$b', role:300}").getIntValue("code"));
        // The query with filter 2 is expected to list b first, after b's role was just set to 300.
        assertEquals(300, call("getGroupMemberList", "{groupId:'$g', filter:2}").getJSONArray("memberInfoList").getJSONObject(0).getIntValue("role"));
        // c sets its own name card, acting as c.
        assertEquals(0, as(c, "setGroupMemberInfo", "{groupId:'$g', userId:'$c', nameCard:'Cee'}").getIntValue("code"));
        assertEquals(0, call("muteGroupMember", "{groupId:'$g', userId:'$c', seconds:60}").getIntValue("code"));
        JSONObject carol = call("getGroupMembersInfo", "{groupId:'$g', userIdList:['$c']}").getJSONArray("memberInfoList").getJSONObject(0);
        assertEquals("Cee", carol.getString("nameCard"));
        assertTrue(carol.getLongValue("muteUntil") > 0);
        // A mute time of 0 is expected to reset muteUntil to 0; the reply of this call is not
        // checked.
        call("setGroupMemberMuteTime", "{groupId:'$g', userId:'$c', seconds:0}");
        assertEquals(0, call("getGroupMembersInfo", "{groupId:'$g', userIdList:['$c']}").getJSONArray("memberInfoList").getJSONObject(0).getLongValue("muteUntil"));
        // Lowercase "cee" is expected to match the name card "Cee"; results are keyed by group id,
        // so g picks the array.
        assertEquals(c, call("searchGroupMembers", "{keywordList:['cee']}").getJSONObject("groupMemberMap").getJSONArray(g).getJSONObject(0).getString("userId"));

        // Expects a per-user result of 1 for c; c is invited back on the next step.
        assertEquals(1, call("kickGroupMember", "{groupId:'$g', userIdList:['$c'], reason:'bye'}").getJSONArray("resultList").getJSONObject(0).getIntValue("result"));
        assertEquals(c, event("GroupListener", "onMemberKicked").getJSONArray("memberList").getJSONObject(0).getString("userId"));
        assertEquals(1, call("inviteUserToGroup", "{groupId:'$g', userIdList:['$c']}").getJSONArray("resultList").getJSONObject(0).getIntValue("result"));
        assertEquals(c, event("GroupListener", "onMemberInvited").getJSONArray("memberList").getJSONObject(0).getString("userId"));
        // Expects exactly one online member among a, b and c.
        assertEquals(1, call("getGroupOnlineMemberCount", "{groupId:'$g'}").getIntValue("count"));
    }

    @Test
    public void groupAttributesReachMembers() throws Exception {
        listen("addGroupListener");
        // An AVChatRoom group; b joins without a message before attributes are set.
        call("createGroup", "{groupType:'AVChatRoom', groupId:'$g', groupName:'Room'}");
        as(b, "joinGroup", "{groupId:'$g'}");
        // Both seat keys are created with empty values, so after seat1 is deleted seat2 still
        // exists and the map size is 1.
        assertEquals(0, call("initGroupAttributes", "{groupId:'$g', attributes:{seat1:'', seat2:''}}").getIntValue("code"));
        assertEquals(0, as(b, "setGroupAttributes", "{groupId:'$g', attributes:{seat1:'$b'}}").getIntValue("code"));
        // b's write is expected to reach the listener a added.
        assertEquals(b, event("GroupListener", "onGroupAttributeChanged").getJSONObject("attributes").getString("seat1"));
        assertEquals(b, call("getGroupAttributes", "{groupId:'$g', keys:['seat1']}").getJSONObject("attributes").getString("seat1"));
        assertEquals(0, call("deleteGroupAttributes", "{groupId:'$g', keys:['seat1']}").getIntValue("code"));
        JSONObject all = call("getGroupAttributes", "{groupId:'$g'}").getJSONObject("attributes");
        assertEquals(1, all.size());
        assertTrue(all.containsKey("seat2"));
    }

    @Test
    public void groupApplicationsAcceptRefuseRead() throws Exception {
        listen("addGroupListener");
        call("createGroup", "{groupType:'Public', groupId:'$g', groupName:'Club'}");
        // In this Public group the joins by b and c are expected to become applications rather
        // than memberships.
        as(b, "joinGroup", "{groupId:'$g', message:'let me in'}");
        as(c, "joinGroup", "{groupId:'$g', message:'me too'}");
        // event() returns the later application, which is c's.
        assertEquals("me too", event("GroupListener", "onReceiveJoinApplication").getString("opReason"));
        JSONObject list = call("getGroupApplicationList");
        // Both applications stay unread until setGroupApplicationRead.
        assertEquals(2, list.getIntValue("unreadCount"));
        assertEquals(b, list.getJSONArray("groupApplicationList").getJSONObject(0).getString("fromUser"));
        call("setGroupApplicationRead");
        assertEquals(0, call("getGroupApplicationList").getIntValue("unreadCount"));

        assertEquals(0, call("acceptGroupApplication", "{groupId:'$g', userId:'$b', reason:'ok'}").getIntValue("code"));
        assertEquals(0, call("refuseGroupApplication", "{groupId:'$g', userId:'$c', reason:'no'}").getIntValue("code"));
        JSONArray members = call("getGroupMemberList", "{groupId:'$g'}").getJSONArray("memberInfoList");
        assertEquals(2, members.size());
        // After b is accepted and c refused, the members are a and b, with b second.
        assertEquals(b, members.getJSONObject(1).getString("userId"));
        // Accepting c's already refused application answers 6017.
        assertEquals(6017, call("acceptGroupApplication", "{groupId:'$g', userId:'$c'}").getIntValue("code"));
    }

    @Test
    public void friendsAddListInfoSearchCheckDelete() throws Exception {
        listen("addFriendListener");
        // addFriend nests its code under result.resultCode, unlike the other replies.
        assertEquals(0, call("addFriend", "{userId:'$b', remark:'B', addWording:'hi'}").getJSONObject("result").getIntValue("resultCode"));
        assertEquals(b, event("FriendListener", "onFriendListAdded").getJSONArray("friendInfoList").getJSONObject(0).getString("userId"));
        assertEquals("B", call("getFriendList").getJSONArray("friendInfoList").getJSONObject(0).getString("friendRemark"));

        assertEquals(0, call("setFriendInfo", "{userId:'$b', remark:'Bobby'}").getIntValue("code"));
        assertEquals("Bobby", event("FriendListener", "onFriendInfoChanged").getJSONArray("friendInfoList").getJSONObject(0).getString("friendRemark"));
        JSONObject result = call("getFriendsInfo", "{userIdList:['$b']}").getJSONArray("friendInfoResultList").getJSONObject(0);
        // Expects relation 1 after a's one-way add.
        assertEquals(1, result.getIntValue("relation"));
        assertEquals("Bobby", result.getJSONObject("friendInfo").getString("friendRemark"));
        assertEquals(1, call("searchFriends", "{keywordList:['bobb']}").getJSONArray("friendInfoResultList").size());
        // With checkType 2 this one-way friendship gives resultType 1; the mutual friendship in
        // friendApplicationsNeedConfirmation gives 3.
        assertEquals(1, call("checkFriend", "{userIdList:['$b'], checkType:2}").getJSONArray("checkResultList").getJSONObject(0).getIntValue("resultType"));

        assertEquals(0, call("deleteFromFriendList", "{userIdList:['$b']}").getJSONArray("resultList").getJSONObject(0).getIntValue("resultCode"));
        assertEquals(b, event("FriendListener", "onFriendListDeleted").getJSONArray("userIdList").getString(0));
        assertTrue(call("getFriendList").getJSONArray("friendInfoList").isEmpty());
    }

    @Test
    public void friendApplicationsNeedConfirmation() throws Exception {
        listen("addFriendListener");
        // With allowType 1 on b and c, a's adds answer 30539 and become applications instead of
        // direct adds.
        as(b, "setSelfInfo", "{allowType:1}");
        as(c, "setSelfInfo", "{allowType:1}");
        assertEquals(30539, call("addFriend", "{userId:'$b', addWording:'hi'}").getJSONObject("result").getIntValue("resultCode"));
        // a's own listener records the outgoing application as type 2.
        assertEquals(2, event("FriendListener", "onFriendApplicationListAdded").getJSONArray("applicationList").getJSONObject(0).getIntValue("type"));
        JSONObject list = as(b, "getFriendApplicationList", "{}");
        assertEquals(1, list.getIntValue("unreadCount"));
        assertEquals("hi", list.getJSONArray("friendApplicationList").getJSONObject(0).getString("addWording"));
        // Marking read is done by b, the receiver, so b's unread count drops to 0.
        as(b, "setFriendApplicationRead", "{}");
        assertEquals(0, as(b, "getFriendApplicationList", "{}").getIntValue("unreadCount"));

        // After b accepts, a's listener should record the application removed and b added, in that
        // order.
        assertEquals(0, as(b, "acceptFriendApplication", "{userId:'$a', responseType:1}").getIntValue("code"));
        assertEquals(b, event("FriendListener", "onFriendApplicationListDeleted").getJSONArray("userIdList").getString(0));
        assertEquals(b, event("FriendListener", "onFriendListAdded").getJSONArray("friendInfoList").getJSONObject(0).getString("userId"));
        assertEquals(3, call("checkFriend", "{userIdList:['$b']}").getJSONArray("checkResultList").getJSONObject(0).getIntValue("resultType"));

        // A second application, to c, is refused by c; afterwards a's own application list is
        // empty.
        call("addFriend", "{userId:'$c'}");
        assertEquals(0, as(c, "refuseFriendApplication", "{userId:'$a'}").getIntValue("code"));
        assertTrue(call("getFriendApplicationList", "{}").getJSONArray("friendApplicationList").isEmpty());
        // Sent again, then withdrawn by a with type 2, after which c's list is empty as well.
        call("addFriend", "{userId:'$c'}");
        assertEquals(0, call("deleteFriendApplication", "{userId:'$c', type:2}").getIntValue("code"));
        assertTrue(as(c, "getFriendApplicationList", "{}").getJSONArray("friendApplicationList").isEmpty());
    }

    @Test
    public void friendGroupsCreateAddRenameRemoveDelete() throws Exception {
        // b and c are added as friends before being grouped; no listener is used in this test.
        call("addFriend", "{userId:'$b'}");
        call("addFriend", "{userId:'$c'}");
        assertEquals(0, call("createFriendGroup", "{groupName:'work', userIdList:['$b']}").getJSONArray("resultList").getJSONObject(0).getIntValue("resultCode"));
        call("addFriendsToFriendGroup", "{groupName:'work', userIdList:['$c']}");
        assertEquals(0, call("renameFriendGroup", "{oldName:'work', newName:'team'}").getIntValue("code"));
        JSONObject group = call("getFriendGroupList", "{}").getJSONArray("friendGroupList").getJSONObject(0);
        assertEquals("team", group.getString("name"));
        // A count of 2 shows that c, added to the group before the rename, is still in it
        // afterwards.
        assertEquals(2, group.getIntValue("friendCount"));
        call("deleteFriendsFromFriendGroup", "{groupName:'team', userIdList:['$b']}");
        // After b is removed, only c is listed when the query is filtered to "team".
        assertEquals(c, call("getFriendGroupList", "{groupNameList:['team']}").getJSONArray("friendGroupList").getJSONObject(0).getJSONArray("friendIdList").getString(0));
        assertEquals(0, call("deleteFriendGroup", "{groupNameList:['team']}").getIntValue("code"));
        assertTrue(call("getFriendGroupList", "{}").getJSONArray("friendGroupList").isEmpty());
    }

    @Test
    public void blackListAddGetDelete() throws Exception {
        listen("addFriendListener");
        call("addFriend", "{userId:'$b'}");
        // Blacklisting the friend b is expected to also remove b from a's friend list, hence the
        // two events.
        assertEquals(0, call("addToBlackList", "{userIdList:['$b']}").getJSONArray("resultList").getJSONObject(0).getIntValue("resultCode"));
        assertEquals(b, event("FriendListener", "onBlackListAdd").getJSONArray("friendInfoList").getJSONObject(0).getString("userId"));
        assertEquals(b, event("FriendListener", "onFriendListDeleted").getJSONArray("userIdList").getString(0));
        assertEquals(b, call("getBlackList", "{}").getJSONArray("friendInfoList").getJSONObject(0).getString("userId"));
        // While blacklisted, b's add toward a answers 30525.
        assertEquals(30525, as(b, "addFriend", "{userId:'$a'}").getJSONObject("result").getIntValue("resultCode"));
        call("deleteFromBlackList", "{userIdList:['$b']}");
        assertEquals(b, event("FriendListener", "onBlackListDeleted").getJSONArray("userIdList").getString(0));
        assertTrue(call("getBlackList", "{}").getJSONArray("friendInfoList").isEmpty());
    }

    @Test
    public void userStatusSetGetSubscribe() throws Exception {
        listen("addIMSDKListener");
        // Subscribing first lets b's status change reach a's IMSDKListener.
        assertEquals(0, call("subscribeUserStatus", "{userIdList:['$b']}").getIntValue("code"));
        assertEquals(0, as(b, "setSelfStatus", "{customStatus:'busy'}").getIntValue("code"));
        JSONObject status = event("IMSDKListener", "onUserStatusChanged").getJSONArray("userStatusList").getJSONObject(0);
        assertEquals(b, status.getString("userId"));
        assertEquals("busy", status.getString("customStatus"));
        // Entries are expected in request order: a's statusType is 1, then b's is 2.
        JSONArray list = call("getUserStatus", "{userIdList:['$a', '$b']}").getJSONArray("userStatusList");
        assertEquals(1, list.getJSONObject(0).getIntValue("statusType"));
        assertEquals(2, list.getJSONObject(1).getIntValue("statusType"));

        assertEquals(0, call("unsubscribeUserStatus", "{userIdList:['$b']}").getIntValue("code"));
        // The count of recorded events is taken before b's second change; an unchanged count shows
        // the unsubscribe took effect.
        int heard = host.all("IMSDKListener").size();
        as(b, "setSelfStatus", "{customStatus:'free'}");
        assertEquals(heard, host.all("IMSDKListener").size());
        // An id no user has gives 70107.
        assertEquals(70107, call("getUserStatus", "{userIdList:['nobody-$a']}").getIntValue("code"));
    }

    @Test
    public void signalingInviteAcceptRejectCancelTimeout() throws Exception {
        listen("addSignalingListener");
        // Added a second time; the exact count of three SignalingListener entries below is checked
        // with both adds in place.
        listen("addSignalingListener");
        // The 30-second timeout is long enough not to fire during this test.
        String id = call("invite", "{userId:'$b', data:'call', timeout:30}").getString("inviteId");
        assertEquals(0, as(b, "accept", "{inviteId:'" + id + "', data:'yes'}").getIntValue("code"));
        JSONObject accepted = event("SignalingListener", "onInviteeAccepted");
        assertEquals(b, accepted.getString("invitee"));
        assertEquals("yes", accepted.getString("data"));
        assertEquals(3, host.all("SignalingListener").size());

        id = call("invite", "{userId:'$b', data:'again'}").getString("inviteId");
        as(b, "reject", "{inviteId:'" + id + "', data:'busy'}");
        assertEquals(id, event("SignalingListener", "onInviteeRejected").getString("inviteId"));

        // Roles reverse here: b invites a, so a's listener records onReceiveNewInvitation with b
        // as inviter.
        String incoming = as(b, "invite", "{userId:'$a', data:'ring'}").getString("inviteId");
        JSONObject invitation = event("SignalingListener", "onReceiveNewInvitation");
        assertEquals(b, invitation.getString("inviter"));
        assertEquals("ring", invitation.getString("data"));
        as(b, "cancel", "{inviteId:'" + incoming + "'}");
        assertEquals(incoming, event("SignalingListener", "onInvitationCancelled").getString("inviteId"));
        // Accepting an invitation its inviter has cancelled answers 8010.
        assertEquals(8010, call("accept", "{inviteId:'" + incoming + "'}").getIntValue("code"));

        call("createGroupWithMemberList", "{groupType:'Work', groupId:'$g', memberList:['$b', '$c']}");
        // A group invitation to b and c with a 5-second timeout; only b accepts.
        id = call("inviteInGroup", "{groupId:'$g', userIdList:['$b', '$c'], data:'meet', timeout:5}").getString("inviteId");
        as(b, "accept", "{inviteId:'" + id + "'}");
        // No timeout is recorded until the main looper's clock moves.
        assertNull(event("SignalingListener", "onInvitationTimeout"));
        // Idling 5 seconds matches the 5-second timeout, so the pending timeout runs. Its invitee
        // list is expected to hold only c, who never accepted.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        JSONObject timeout = event("SignalingListener", "onInvitationTimeout");
        assertEquals(id, timeout.getString("inviteId"));
        assertEquals(c, timeout.getJSONArray("inviteeList").getString(0));
    }

    @Test
    public void mistakesAnswerTheirCodes() throws Exception {
        call("createGroupWithMemberList", "{groupType:'Public', groupId:'$g', memberList:['$b']}");
        // b is a plain member here, so both dismissing and kicking answer 10007.
        assertEquals(10007, as(b, "dismissGroup", "{groupId:'$g'}").getIntValue("code"));
        assertEquals(10007, as(b, "kickGroupMember", "{groupId:'$g', userIdList:['$a']}").getIntValue("code"));
        // Creating a group with g's id again answers 10025.
        assertEquals(10025, call("createGroup", "{groupType:'Public', groupId:'$g'}").getIntValue("code"));
        // Joining a group id that was never created answers 10010.
        assertEquals(10010, call("joinGroup", "{groupId:'none-$g'}").getIntValue("code"));
        // For an unknown user the code is read at the top level of the reply, not under result.
        assertEquals(70107, call("addFriend", "{userId:'nobody-$a'}").getIntValue("code"));
        String id = as(b, "invite", "{userId:'$a'}").getString("inviteId");
        // a, who is not the inviter, cancelling b's invitation answers 8011.
        assertEquals(8011, call("cancel", "{inviteId:'" + id + "'}").getIntValue("code"));
        // Uninitialising comes last because calls after it answer 6013; tearDown still removes the
        // listeners afterwards.
        host.call(IM, "unInitSDK", new JSONObject(), "cb:unInitSDK");
        assertEquals(6013, call("getGroupMemberList", "{groupId:'$g'}").getIntValue("code"));
    }
}
