/*
 * Tests the NativeTencentIM module through ExampleHost: each test starts initialized and logged in
 * as a fresh user a, with a second user b, a group id g and a small cached file p, all made unique
 * by a nanoTime suffix so tests do not collide. call fills the $a, $b, $g and $p placeholders and
 * returns the latest reply recorded under the method's name; as does the same inside
 * V2TIMManager.asUser for another user. Replies are checked by code and by the fields of the
 * messages, conversations and profiles the module returns.
 */
package com.tx.trtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import im.bridge.core.TRTCModule;
import im.bridge.core.UserSigGenerator;

/** Init, login, messages, conversations, profiles, push, overlay and screen through NativeTencentIM. */
@RunWith(RobolectricTestRunner.class)
public class NativeTencentIMMessagesTest {
    private static final String IM = "NativeTencentIM";
    private ExampleHost host;
    private String a, b, g, p;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        long n = System.nanoTime();
        a = "alice" + n;
        b = "bob" + n;
        g = "group" + n;
        p = file("pic.png", "PNGDATA");
        // The app id here is the one sig signs for, and a's sig is made with the same fixed key.
        call("initSDK", "{sdkAppId:1400000001}");
        call("login", "{userId:'$a',userSig:'" + sig(a) + "'}");
        // Runs an empty action as b, so b has been seen as a user before any test sends to b.
        V2TIMManager.asUser(b, () -> { });
    }

    @After
    public void tearDown() throws Exception {
        // Each listener kind a test may add is removed, each answering under the name "removed".
        for (String listener : new String[]{"removeAdvancedMsgListener", "removeSimpleMsgListener", "removeConversationListener", "removeIMSDKListener"}) {
            host.call(IM, listener, new JSONObject(), "cb:removed");
        }
    }

    private static String sig(String user) {
        return UserSigGenerator.generate(user, 1400000001, "key");
    }

    /** Calls method with params ($a, $b, $g, $p: this test's users, group and file); answers the last reply. */
    private JSONObject call(String method, String params) throws Exception {
        // The callback is named "cb:" plus the method, so replies are recorded under the method
        // name; when a call answers more than once, only the latest is returned.
        host.call(IM, method, ExampleHost.json(params.replace("$a", a).replace("$b", b).replace("$g", g).replace("$p", p)), "cb:" + method);
        return host.last(method);
    }

    private JSONObject as(String user, String method, String params) {
        // A one-element array carries the reply out of the lambda, and checked exceptions are
        // wrapped in RuntimeException there.
        JSONObject[] reply = new JSONObject[1];
        V2TIMManager.asUser(user, () -> {
            try {
                reply[0] = call(method, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return reply[0];
    }

    private int code(String method, String params) throws Exception {
        return call(method, params).getIntValue("code");
    }

    private String sent(String method, String params) throws Exception {
        JSONObject reply = call(method, params);
        // The assert message is the whole reply, so a failed send shows its code and text.
        assertEquals(reply.toJSONString(), 0, reply.getIntValue("code"));
        return reply.getJSONObject("message").getString("msgId");
    }

    private List<JSONObject> events(String callback, String type) {
        // One callback name collects several kinds of entry, e.g. addAdvancedMsgListener holds its
        // own reply and each onRecvNewMessage; filtering by type separates them.
        return host.all(callback).stream().filter(e -> type.equals(e.getString("type"))).collect(Collectors.toList());
    }

    private static List<String> field(JSONArray list, String key) {
        // Values are read with getString, so numbers and booleans come back as text, e.g. elemType
        // 1 as "1", which is why expected lists use strings.
        return list.stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
    }

    /** The key of each item in the list under listKey of method's reply. */
    private List<String> list(String method, String params, String listKey, String key) throws Exception {
        return field(call(method, params).getJSONArray(listKey), key);
    }

    private List<String> history(String params, String key) throws Exception {
        return list("getC2CHistoryMessageList", params, "messageList", key);
    }

    private String file(String name, String content) throws Exception {
        // Written to the app cache dir; e.g. "PNGDATA" makes a 7-byte file, the size the download
        // tests expect.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes());
        return f.getPath();
    }

    @Test
    public void initLoginStatusVersionAndLogout() throws Exception {
        // Both the method's return value and its callback are checked; calling initSDK again after
        // setUp still succeeds.
        assertEquals(Boolean.TRUE, host.call(IM, "initSDK", ExampleHost.json("{sdkAppId:1400000001}"), "cb:initSDK"));
        assertEquals(0, host.last("initSDK").getIntValue("code"));
        assertEquals(V2TIMManager.V2TIM_STATUS_LOGINED, call("getLoginStatus", "{}").getIntValue("status"));
        assertEquals(a, call("getLoginUser", "{}").getString("loginUser"));
        assertFalse(call("getVersion", "{}").getString("version").isEmpty());
        assertEquals(0, code("logout", "{}"));
        assertEquals(V2TIMManager.V2TIM_STATUS_LOGOUT, call("getLoginStatus", "{}").getIntValue("status"));
        // A sig made for b is refused when logging in as a.
        assertEquals(V2TIMManager.ERR_USER_SIG_INVALID, code("login", "{userId:'$a',userSig:'" + sig(b) + "'}"));
        // After unInitSDK even a valid login fails as not initialized.
        assertEquals(0, code("unInitSDK", "{}"));
        assertEquals(V2TIMManager.ERR_SDK_NOT_INITIALIZED, code("login", "{userId:'$a',userSig:'" + sig(a) + "'}"));
    }

    @Test
    public void sdkListenerHearsConnectionAndSelfInfo() throws Exception {
        call("addIMSDKListener", "{}");
        call("addIMSDKListener", "{}");
        call("initSDK", "{sdkAppId:1400000001}");
        call("setSelfInfo", "{nickName:'Al'}");
        // The listener's callback holds both registration replies first, then one onConnecting and
        // one onConnectSuccess from the repeated initSDK, then onSelfInfoUpdated: five entries,
        // one per event although the listener was added twice.
        assertEquals(Arrays.asList("addIMSDKListener", "addIMSDKListener", "onConnecting", "onConnectSuccess", "onSelfInfoUpdated"),
                field(new JSONArray(new ArrayList<>(host.all("addIMSDKListener"))), "type"));
        assertEquals("Al", host.last("addIMSDKListener").getJSONObject("userInfo").getString("nickName"));
    }

    @Test
    public void createsMessagesOfEachKind() throws Exception {
        String msgId = sent("sendC2CTextMessage", "{textMsg:'x',userId:'$b'}");
        // Columns: method, params, expected elemType, a field and its expected value; the forward
        // case copies the text message sent above, so it shows textMsg "x" and elemType 1.
        String[][] cases = {
                {"createTextMessage", "{textMsg:'hi'}", "1", "textMsg", "hi"},
                {"createCustomMessage", "{customMsg:'c',desc:'d',extension:'e'}", "2", "customMsg", "c"},
                {"createImageMessage", "{path:'$p'}", "3", "path", p},
                {"createSoundMessage", "{path:'$p',duration:2}", "4", "duration", "2"},
                {"createVideoMessage", "{path:'$p',type:'mp4',duration:3,snapshotPath:'$p'}", "5", "videoType", "mp4"},
                {"createFileMessage", "{path:'$p',fileName:'f'}", "6", "fileName", "f"},
                {"createLocationMessage", "{des:'here',longitude:1.5,latitude:2.5}", "7", "des", "here"},
                {"createFaceMessage", "{faceIndex:3,faceData:'smile'}", "8", "faceData", "smile"},
                {"createTextAtMessage", "{textMsg:'@b',userIdList:['$b']}", "1", "textMsg", "@b"},
                {"createMergerMessage", "{msgIdList:['" + msgId + "'],title:'chat',abstractList:['x'],compatibleText:'old'}", "10", "title", "chat"},
                {"createForwardMessage", "{msgId:'" + msgId + "'}", "1", "textMsg", "x"}};
        for (String[] c : cases) {
            JSONObject m = call(c[0], c[1]);
            assertEquals(c[0], Integer.parseInt(c[2]), m.getIntValue("elemType"));
            assertEquals(c[0], c[4], m.getString(c[3]));
            // Each created message gets an id that sendMessage and other calls take later.
            assertNotNull(m.getString("createMessageId"));
        }
        // A user list of ['all'] becomes a single fixed marker in groupAtUserList instead of a
        // user id.
        assertEquals(Arrays.asList("__kImSDK_MesssageAtALL__"),
                call("createTextAtMessage", "{textMsg:'@all',userIdList:['all']}").getJSONArray("groupAtUserList"));
    }

    @Test
    public void sendsTextCustomMediaAndCreatedMessages() throws Exception {
        call("createGroupWithMemberList", "{groupId:'$g',groupName:'G',memberList:['$b']}");
        // Columns: method, params and the elemType of the sent message; the group, file and
        // at-message sends go to g, the rest to b.
        String[][] cases = {
                {"sendC2CTextMessage", "{textMsg:'hi',userId:'$b'}", "1"},
                {"sendC2CCustomMessage", "{customMsg:'c',userId:'$b'}", "2"},
                {"sendGroupTextMessage", "{textMsg:'hi all',groupId:'$g'}", "1"},
                {"sendGroupCustomMessage", "{customMsg:'gc',groupId:'$g',priority:1}", "2"},
                {"sendImageMessage", "{path:'$p',userId:'$b'}", "3"},
                {"sendSoundMessage", "{path:'$p',duration:2,userId:'$b'}", "4"},
                {"sendVideoMessage", "{path:'$p',type:'mp4',duration:3,snapshotPath:'$p',userId:'$b'}", "5"},
                {"sendFileMessage", "{path:'$p',fileName:'s.png',groupId:'$g'}", "6"},
                {"sendLocationMessage", "{des:'d',longitude:1,latitude:2,userId:'$b'}", "7"},
                {"sendFaceMessage", "{faceIndex:1,faceData:'x',userId:'$b'}", "8"},
                {"sendTextAtMessage", "{textMsg:'@b',userIdList:['$b'],groupId:'$g'}", "1"}};
        for (String[] c : cases) {
            sent(c[0], c[1]);
            JSONObject m = host.last(c[0]).getJSONObject("message");
            assertEquals(c[0], Integer.parseInt(c[2]), m.getIntValue("elemType"));
            assertEquals(c[0], a, m.getString("sender"));
        }
        // The image send reports progress before its result, so its first recorded entry carries
        // progress 100.
        assertEquals(100, host.all("sendImageMessage").get(0).getIntValue("progress"));
        String created = call("createTextMessage", "{textMsg:'made'}").getString("createMessageId");
        sent("sendMessage", "{createMessageId:'" + created + "',userId:'$b'}");
        // A created message can be sent once; a second send of the same id fails with 6017.
        assertEquals(6017, code("sendMessage", "{createMessageId:'" + created + "',userId:'$b'}"));
        // b's history, newest first, holds only the eight one-to-one messages: the created text,
        // face, location, video, sound, image, custom and text; the group and file sends are not
        // in it.
        assertEquals(Arrays.asList("1", "8", "7", "5", "4", "3", "2", "1"),
                field(as(b, "getC2CHistoryMessageList", "{userId:'$a',count:20}").getJSONArray("messageList"), "elemType"));
    }

    @Test
    public void sendingBeforeLoginOrToNobodyFails() throws Exception {
        // An unknown user and a group never created fail with their not-found codes.
        assertEquals(V2TIMManager.ERR_USER_NOT_FOUND, code("sendC2CTextMessage", "{textMsg:'hi',userId:'nobody'}"));
        assertEquals(V2TIMManager.ERR_GROUP_NOT_FOUND, code("sendGroupTextMessage", "{textMsg:'hi',groupId:'$g'}"));
        call("logout", "{}");
        // After logout the same send to b fails as not logged in.
        assertEquals(V2TIMManager.ERR_SDK_NOT_LOGGED_IN, code("sendC2CTextMessage", "{textMsg:'hi',userId:'$b'}"));
    }

    @Test
    public void listenersHearWhatOthersSend() throws Exception {
        call("createGroupWithMemberList", "{groupId:'$g',memberList:['$b']}");
        call("addAdvancedMsgListener", "{}");
        call("addSimpleMsgListener", "{}");
        // Two messages from b, one to a and one to the group, reach a's listeners; a's own send to
        // b does not, so heard holds two.
        as(b, "sendC2CTextMessage", "{textMsg:'hello',userId:'$a'}");
        as(b, "sendGroupCustomMessage", "{customMsg:'data',groupId:'$g'}");
        call("sendC2CTextMessage", "{textMsg:'mine',userId:'$b'}");
        List<JSONObject> heard = events("addAdvancedMsgListener", "onRecvNewMessage");
        assertEquals(2, heard.size());
        JSONObject first = heard.get(0).getJSONObject("message");
        assertEquals("hello", first.getString("textMsg"));
        assertFalse(first.getBooleanValue("isSelf"));
        assertEquals(g, heard.get(1).getJSONObject("message").getString("groupId"));
        JSONObject text = events("addSimpleMsgListener", "onRecvC2CTextMessage").get(0);
        assertEquals(b, text.getString("sender"));
        assertEquals("hello", text.getString("textMsg"));
        assertEquals("data", events("addSimpleMsgListener", "onRecvGroupCustomMessage").get(0).getString("customMsg"));
        // After both listeners are removed another message from b adds nothing, so counts stay at
        // 2 and 1.
        call("removeAdvancedMsgListener", "{}");
        call("removeSimpleMsgListener", "{}");
        as(b, "sendC2CTextMessage", "{textMsg:'again',userId:'$a'}");
        assertEquals(2, events("addAdvancedMsgListener", "onRecvNewMessage").size());
        assertEquals(1, events("addSimpleMsgListener", "onRecvC2CTextMessage").size());
    }

    @Test
    public void readsHistoryFindsAndSearches() throws Exception {
        for (String text : new String[]{"m1", "m2", "m3"}) {
            as(b, "sendC2CTextMessage", "{textMsg:'" + text + "',userId:'$a'}");
        }
        // History is newest first and count limits the page: three messages with count 2 give m3,
        // m2; paging from the last id of that page gives the rest, m1.
        JSONArray page = call("getC2CHistoryMessageList", "{userId:'$b',count:2}").getJSONArray("messageList");
        assertEquals(Arrays.asList("m3", "m2"), field(page, "textMsg"));
        String lastMsgId = page.getJSONObject(1).getString("msgId");
        assertEquals(Arrays.asList("m1"), history("{userId:'$b',count:2,lastMsgId:'" + lastMsgId + "'}", "textMsg"));
        call("createGroupWithMemberList", "{groupId:'$g',memberList:['$b']}");
        call("sendGroupTextMessage", "{textMsg:'g1',groupId:'$g'}");
        assertEquals(Arrays.asList("g1"), list("getGroupHistoryMessageList", "{groupId:'$g',count:5}", "messageList", "textMsg"));
        assertEquals(Arrays.asList("m2"), list("findMessages", "{msgIdList:['" + lastMsgId + "']}", "messageList", "textMsg"));
        // Either keyword matches within text messages (type list [1]), giving one hit in each
        // conversation, ids prefixed c2c_ and group_.
        JSONObject found = call("searchLocalMessages", "{keywordList:['m2','g1'],messageTypeList:[1]}");
        assertEquals(2, found.getIntValue("totalCount"));
        assertEquals(new HashSet<>(Arrays.asList("c2c_" + b, "group_" + g)), new HashSet<>(field(found.getJSONArray("messageSearchResultItems"), "conversationId")));
        assertEquals(V2TIMManager.ERR_USER_NOT_FOUND, code("getC2CHistoryMessageList", "{userId:'nobody'}"));
    }

    @Test
    public void revokesModifiesDeletesInsertsAndAppends() throws Exception {
        call("addAdvancedMsgListener", "{}");
        String mine = sent("sendC2CTextMessage", "{textMsg:'mine',userId:'$b'}");
        as(b, "sendC2CTextMessage", "{textMsg:'theirs',userId:'$a'}");
        // b's message id is taken from the first received event.
        String theirs = events("addAdvancedMsgListener", "onRecvNewMessage").get(0).getJSONObject("message").getString("msgId");
        // a may not revoke b's message; b may, and a then hears onRecvMessageRevoked with its id.
        assertEquals(V2TIMManager.ERR_NO_PERMISSION, code("revokeMessage", "{msgId:'" + theirs + "'}"));
        assertEquals(0, as(b, "revokeMessage", "{msgId:'" + theirs + "'}").getIntValue("code"));
        assertEquals(theirs, events("addAdvancedMsgListener", "onRecvMessageRevoked").get(0).getString("msgId"));
        assertEquals(0, code("revokeMessage", "{msgId:'" + mine + "'}"));
        // Both revoked messages stay in history, each with status 6.
        assertEquals(Arrays.asList("6", "6"), history("{userId:'$b'}", "status"));
        String edited = sent("sendC2CTextMessage", "{textMsg:'old',userId:'$b'}");
        assertEquals("new", call("modifyMessage", "{msgId:'" + edited + "',textMsg:'new'}").getJSONObject("message").getString("textMsg"));
        String made = call("createTextMessage", "{textMsg:'first'}").getString("createMessageId");
        JSONObject appended = call("appendElem", "{createMessageId:'" + made + "',customMsg:'more'}").getJSONObject("message");
        assertEquals("more", appended.getJSONArray("nextElemList").getJSONObject(0).getString("customMsg"));
        // insertC2CMessageToLocalStorage returns the new id from the method itself, and that
        // message then heads the history.
        String inserted = (String) host.call(IM, "insertC2CMessageToLocalStorage",
                ExampleHost.json("{createMessageId:'" + made + "',userId:'" + b + "',sender:'" + b + "'}"), "cb:insert");
        assertEquals(inserted, history("{userId:'$b',count:1}", "msgId").get(0));
        assertEquals(0, code("deleteMessageFromLocalStorage", "{msgId:'" + inserted + "'}"));
        assertEquals(0, code("deleteMessages", "{msgIdList:['" + edited + "']}"));
        // With the inserted and edited messages deleted, history lists theirs then mine, newest
        // first.
        assertEquals(Arrays.asList(theirs, mine), history("{userId:'$b'}", "msgId"));
        // removeMessages reports 1 removed, and the removed message then cannot be revoked (6017).
        assertEquals(1, call("removeMessages", "{msgIdList:['" + mine + "']}").getIntValue("count"));
        assertEquals(6017, code("revokeMessage", "{msgId:'" + mine + "'}"));
        assertEquals(0, code("clearC2CHistoryMessage", "{userId:'$b'}"));
        assertTrue(history("{userId:'$b'}", "msgId").isEmpty());
        call("createGroupWithMemberList", "{groupId:'$g',memberList:['$b']}");
        call("sendGroupTextMessage", "{textMsg:'g',groupId:'$g'}");
        assertEquals(0, code("clearGroupHistoryMessage", "{groupId:'$g'}"));
        assertTrue(call("getGroupHistoryMessageList", "{groupId:'$g'}").getJSONArray("messageList").isEmpty());
    }

    @Test
    public void marksReadAndTellsReceipts() throws Exception {
        call("addAdvancedMsgListener", "{}");
        as(b, "sendC2CTextMessage", "{textMsg:'one',userId:'$a'}");
        as(b, "sendC2CTextMessage", "{textMsg:'two',userId:'$a'}");
        // Two unread messages from b; marking b's chat read drops the total to 0.
        assertEquals(2, call("getTotalUnreadMessageCount", "{}").getLongValue("totalUnreadCount"));
        assertEquals(0, code("markC2CMessageAsRead", "{userId:'$b'}"));
        assertEquals(0, call("getTotalUnreadMessageCount", "{}").getLongValue("totalUnreadCount"));
        String mine = sent("sendC2CTextMessage", "{textMsg:'read me',userId:'$b'}");
        // When b marks a's messages read, a gets a C2C receipt naming b with peerRead true.
        as(b, "markC2CMessageAsRead", "{userId:'$a'}");
        JSONObject receipt = events("addAdvancedMsgListener", "onRecvC2CReadReceipt").get(0).getJSONArray("receiptList").getJSONObject(0);
        assertEquals(b, receipt.getString("userId"));
        assertTrue(receipt.getBooleanValue("peerRead"));
        call("createGroupWithMemberList", "{groupId:'$g',memberList:['$b']}");
        String made = call("createTextMessage", "{textMsg:'ack?'}").getString("createMessageId");
        // needReadReceipt is passed on a group send of a created message.
        String inGroup = sent("sendMessage", "{createMessageId:'" + made + "',groupId:'$g',needReadReceipt:true}");
        assertEquals(0, as(b, "sendMessageReadReceipts", "{msgIdList:['" + inGroup + "']}").getIntValue("code"));
        // b's receipt on the group message reaches a with readCount 1.
        assertEquals(1, events("addAdvancedMsgListener", "onRecvMessageReadReceipts").get(0).getJSONArray("receiptList").getJSONObject(0).getIntValue("readCount"));
        // One query for a group message and a one-to-one message: the group one has readCount 1
        // and peerRead false; the one-to-one one has readCount 0 and peerRead true, since b has
        // already read it.
        JSONObject got = call("getMessageReadReceipts", "{msgIdList:['" + inGroup + "','" + mine + "']}");
        assertEquals(Arrays.asList("1", "0"), field(got.getJSONArray("receiptList"), "readCount"));
        assertEquals(Arrays.asList("false", "true"), field(got.getJSONArray("receiptList"), "peerRead"));
        assertEquals(V2TIMManager.ERR_GROUP_NOT_FOUND, code("markGroupMessageAsRead", "{groupId:'none'}"));
    }

    @Test
    public void downloadsMediaAndGivesUrls() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out/pic.png");
        String image = sent("sendImageMessage", "{path:'$p',userId:'$b'}");
        // Download methods take three callbacks, recorded as error, progress and done.
        host.call(IM, "downloadImage", ExampleHost.json("{msgId:'" + image + "',imageType:1,path:'" + out + "'}"), "cb:error", "cb:progress", "cb:done");
        assertEquals(out.getPath(), host.last("done").getString("path"));
        assertEquals("PNGDATA", new String(Files.readAllBytes(out.toPath())));
        // totalSize 7 is the length of "PNGDATA", the content of p.
        assertEquals(7, host.last("progress").getIntValue("totalSize"));
        assertTrue(call("getImageUrl", "{msgId:'" + image + "'}").getString("url").matches("file:.*imstore.*pic.png"));
        String[][] media = {{"sendSoundMessage", "downloadSound", "getSoundUrl"}, {"sendVideoMessage", "downloadVideo", "getVideoUrl"},
                {"sendFileMessage", "downloadFile", "getFileUrl"}};
        for (String[] m : media) {
            // The same params serve the sound, video and file sends; each download writes a file
            // named after the method beside out.
            String id = sent(m[0], "{path:'$p',snapshotPath:'$p',userId:'$b'}");
            File to = new File(out.getParentFile(), m[1]);
            host.call(IM, m[1], ExampleHost.json("{msgId:'" + id + "',snapshot:true,path:'" + to + "'}"), "cb:error", "cb:progress", "cb:done");
            // done's type names the download method that finished.
            assertEquals(m[1], host.last("done").getString("type"));
            assertEquals(7, to.length());
            assertTrue(call(m[2], "{msgId:'" + id + "'}").getString("url").startsWith("file:"));
        }
        String made = call("createMergerMessage", "{msgIdList:['" + image + "'],title:'t'}").getString("createMessageId");
        String merger = sent("sendMessage", "{createMessageId:'" + made + "',userId:'$b'}");
        // Downloading a merger message gives back the messages it merged, here only the image.
        assertEquals(Arrays.asList(image), list("downloadMergerMessage", "{msgId:'" + merger + "'}", "messageList", "msgId"));
        // downloadFile on an image message fails with 6017 through the error callback.
        host.call(IM, "downloadFile", ExampleHost.json("{msgId:'" + image + "',path:'" + out + "'}"), "cb:error", "cb:progress", "cb:done");
        assertEquals(6017, host.last("error").getIntValue("code"));
    }

    @Test
    public void receiveOptionsKeepMessagesOut() throws Exception {
        call("addAdvancedMsgListener", "{}");
        // With opt 1 for b, b's message brings no event and nothing lands in history.
        assertEquals(0, code("setC2CReceiveMessageOpt", "{userIdList:['$b'],opt:1}"));
        assertEquals(1, call("getC2CReceiveMessageOpt", "{userIdList:['$b']}").getJSONArray("optList").getJSONObject(0).getIntValue("opt"));
        as(b, "sendC2CTextMessage", "{textMsg:'muted',userId:'$a'}");
        assertTrue(events("addAdvancedMsgListener", "onRecvNewMessage").isEmpty());
        assertTrue(history("{userId:'$b'}", "msgId").isEmpty());
        call("createGroupWithMemberList", "{groupId:'$g',memberList:['$b']}");
        // With group opt 2 the group message still arrives as one event, and the conversation
        // reports recvOpt 2.
        assertEquals(0, code("setGroupReceiveMessageOpt", "{groupId:'$g',opt:2}"));
        as(b, "sendGroupTextMessage", "{textMsg:'quiet',groupId:'$g'}");
        assertEquals(1, events("addAdvancedMsgListener", "onRecvNewMessage").size());
        assertEquals(2, call("getConversation", "{conversationId:'group_$g'}").getJSONObject("conversation").getIntValue("recvOpt"));
    }

    @Test
    public void listsPinsDraftsMarksAndDeletesConversations() throws Exception {
        // The listener is added twice, yet b's first message brings a single onNewConversation
        // with unread count 1.
        call("addConversationListener", "{}");
        call("addConversationListener", "{}");
        as(b, "sendC2CTextMessage", "{textMsg:'hi',userId:'$a'}");
        assertEquals(1, events("addConversationListener", "onNewConversation").size());
        JSONObject created = events("addConversationListener", "onNewConversation").get(0).getJSONArray("conversationList").getJSONObject(0);
        assertEquals("c2c_" + b, created.getString("conversationId"));
        assertEquals(1, created.getIntValue("unreadCount"));
        call("createGroupWithMemberList", "{groupId:'$g',memberList:['$b']}");
        call("sendGroupTextMessage", "{textMsg:'all',groupId:'$g'}");
        // Conversations are listed by latest activity, so the group message sent last puts the
        // group before b's chat.
        assertEquals(Arrays.asList("group_" + g, "c2c_" + b), list("getConversationList", "{count:10}", "conversationList", "conversationId"));
        assertEquals(0, code("pinConversation", "{conversationId:'c2c_$b',isPinned:true}"));
        assertEquals(0, code("setConversationDraft", "{conversationId:'c2c_$b',draftText:'later'}"));
        JSONObject one = call("getConversation", "{conversationId:'c2c_$b'}").getJSONObject("conversation");
        assertTrue(one.getBooleanValue("isPinned"));
        assertEquals("later", one.getString("draftText"));
        // Pinning moves b's chat to the front, so count 1 returns it.
        assertEquals("c2c_" + b, call("getConversationList", "{count:1}").getJSONArray("conversationList").getJSONObject(0).getString("conversationId"));
        // Filtering by mark type 1 and by conversation type 2 each returns one conversation.
        assertEquals(0, call("markConversation", "{conversationIdList:['c2c_$b'],markType:1}").getJSONArray("resultList").getJSONObject(0).getIntValue("resultCode"));
        assertEquals(Arrays.asList("c2c_" + b), list("getConversationListByFilter", "{markType:1,count:10}", "conversationList", "conversationId"));
        assertEquals(Arrays.asList("group_" + g), list("getConversationListByFilter", "{conversationType:2,count:10}", "conversationList", "conversationId"));
        // Deleting sends onConversationDeleted with the id, and later lookups fail with 6017.
        assertEquals(0, code("deleteConversation", "{conversationId:'c2c_$b'}"));
        assertEquals(Arrays.asList("c2c_" + b), events("addConversationListener", "onConversationDeleted").get(0).getJSONArray("conversationIdList"));
        assertEquals(6017, code("getConversation", "{conversationId:'c2c_$b'}"));
    }

    @Test
    public void setsAndReadsProfiles() throws Exception {
        // customInfo keys keep their Tag_Profile_Custom_ prefix in the reply.
        assertEquals(0, code("setSelfProfile", "{nickName:'Al',gender:1,customInfo:{Tag_Profile_Custom_x:'v'}}"));
        as(b, "setSelfInfo", "{nickName:'Bobby',faceUrl:'http://f'}");
        JSONArray users = call("getUsersInfo", "{userIdList:['$a','$b']}").getJSONArray("userInfoList");
        // Users come back in the order they were asked for.
        assertEquals(Arrays.asList("Al", "Bobby"), field(users, "nickName"));
        assertEquals("v", users.getJSONObject(0).getJSONObject("customInfo").getString("Tag_Profile_Custom_x"));
        assertEquals("http://f", users.getJSONObject(1).getString("faceUrl"));
        assertEquals(V2TIMManager.ERR_USER_NOT_FOUND, code("getUsersInfo", "{userIdList:['nobody']}"));
    }

    @Test
    public void setsOfflinePushConfig() throws Exception {
        // Without a token the push config is refused with 6017.
        assertEquals(0, code("setOfflinePushConfig", "{businessId:1,token:'tok'}"));
        assertEquals(6017, code("setOfflinePushConfig", "{businessId:1}"));
    }

    @Test
    public void asksForOverlayAndTurnsTheScreenOnAndOff() throws Exception {
        // The overlay answer follows the setting made by host.overlay: denied gives code -1,
        // allowed 0.
        host.call(IM, "requestOverlay", "cb:overlay");
        host.overlay(false);
        assertEquals(-1, host.last("overlay").getIntValue("code"));
        host.call(IM, "requestOverlay", "cb:overlay");
        host.overlay(true);
        assertEquals(0, host.last("overlay").getIntValue("code"));
        // screenOn starts exactly one activity, of class TRTC, and answers with type screenOn.
        host.call(IM, "screenOn", "cb:screen");
        assertEquals("screenOn", host.last("screen").getString("type"));
        assertEquals(Arrays.asList(TRTC.class.getName()), host.started);
        // screenOff answers with type screenOff and finishes the registered activities, which stay
        // in TRTCModule.activities.
        host.call(IM, "screenOff", "cb:screen");
        assertEquals("screenOff", host.last("screen").getString("type"));
        assertFalse(TRTCModule.activities.isEmpty());
        TRTCModule.activities.values().forEach(activity -> assertTrue(activity.isFinishing()));
    }
}
