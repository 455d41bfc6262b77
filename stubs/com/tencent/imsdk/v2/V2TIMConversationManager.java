// Stand-in for the IM SDK (see V2TIMManager): every user's conversations, kept by owner.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMConversationManager {
    static final V2TIMConversationManager instance = new V2TIMConversationManager();
    /**
     * This stub keeps every user's conversations in static maps within the process; the IM SDK
     * keeps the logged-in user's conversations and syncs them with its server.
     */
    private static final Map<String, Map<String, V2TIMConversation>> store = new HashMap<>();
    private static final Map<String, Long> totals = new HashMap<>();
    private static long order;
    final List<V2TIMConversationListener> listeners = new CopyOnWriteArrayList<>();

    static Map<String, V2TIMConversation> of(String owner) {
        return store.computeIfAbsent(owner, k -> new HashMap<>());
    }

    static V2TIMConversation get(String conversationID, boolean create) {
        return get(V2TIMManager.me(), conversationID, create);
    }

    static V2TIMConversation get(String owner, String conversationID, boolean create) {
        V2TIMConversation c = of(owner).get(conversationID);
        if (c == null && create) {
            c = new V2TIMConversation(owner, conversationID);
            c.orderKey = ++order;
            of(owner).put(conversationID, c);
            changed(c, true);
        }
        return c;
    }

    /** Whether the SDK is ready and conversationID names a known user or group; fails callback if not. */
    static boolean valid(String conversationID, Object callback) {
        if (!V2TIMManager.ready(callback)) {
            return false;
        }
        String id = conversationID == null ? "" : conversationID;
        if (id.startsWith("c2c_") && V2TIMManager.users.containsKey(id.substring(4))
                || id.startsWith("group_") && V2TIMGroupManager.memberIds(id.substring(6)) != null) {
            return true;
        }
        V2TIMManager.fail(callback, id.startsWith("c2c_") ? V2TIMManager.ERR_USER_NOT_FOUND : id.startsWith("group_")
                ? V2TIMManager.ERR_GROUP_NOT_FOUND : V2TIMManager.ERR_INVALID_PARAMETERS, "unknown conversation: " + conversationID);
        return false;
    }

    /** The acting user's existing conversation, or null after failing callback. */
    private static V2TIMConversation existing(String conversationID, Object callback) {
        V2TIMConversation c = valid(conversationID, callback) ? get(conversationID, false) : null;
        if (c == null && valid(conversationID, null)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "conversation not found: " + conversationID);
        }
        return c;
    }

    static void add(String owner, String conversationID, V2TIMMessage message) {
        boolean isNew = get(owner, conversationID, false) == null;
        V2TIMConversation c = of(owner).computeIfAbsent(conversationID, id -> new V2TIMConversation(owner, id));
        c.messages.add(message);
        c.orderKey = ++order;
        message.holders.add(owner);
        changed(c, isNew);
    }

    /** Tells the owner's listeners of a new, changed or (isNew null) deleted conversation. */
    static void changed(V2TIMConversation c, Boolean isNew) {
        if (c == null || !V2TIMManager.listening(c.owner)) {
            return;
        }
        long total = total(c.owner);
        Long before = totals.put(c.owner, total);
        for (V2TIMConversationListener l : instance.listeners) {
            V2TIMManager.event(() -> {
                if (isNew == null) {
                    l.onConversationDeleted(Collections.singletonList(c.conversationID));
                } else if (isNew) {
                    l.onNewConversation(Collections.singletonList(c));
                } else {
                    l.onConversationChanged(Collections.singletonList(c));
                }
                if (before == null || before != total) {
                    l.onTotalUnreadMessageCountChanged(total);
                }
            });
        }
    }

    static long total(String owner) {
        return of(owner).values().stream().mapToLong(V2TIMConversation::getUnreadCount).sum();
    }

    public void addConversationListener(V2TIMConversationListener listener) {
        V2TIMManager.addListener(listeners, listener);
    }

    public void removeConversationListener(V2TIMConversationListener listener) {
        listeners.remove(listener);
    }

    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        getConversationListByFilter(new V2TIMConversationListFilter(), nextSeq, count, callback);
    }

    /** Pinned first, then the latest; nextSeq is the index where the page starts. */
    public void getConversationListByFilter(V2TIMConversationListFilter filter, long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        if (!V2TIMManager.ready(callback)) {
            return;
        }
        if (filter == null || count <= 0 || nextSeq < 0) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "filter is null, or count or nextSeq is out of range");
            return;
        }
        List<V2TIMConversation> all = new ArrayList<>();
        for (V2TIMConversation c : of(V2TIMManager.me()).values()) {
            // A non-empty conversationGroup matches no conversation in this stub; the IM SDK
            // returns the conversations in that group.
            if ((filter.conversationType == 0 || filter.conversationType == c.getType())
                    && (filter.markType == 0 || c.markList.contains(filter.markType))
                    && (filter.conversationGroup == null || filter.conversationGroup.isEmpty())) {
                all.add(c);
            }
        }
        all.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(b.orderKey, a.orderKey));
        V2TIMConversationResult result = new V2TIMConversationResult();
        int from = (int) Math.min(nextSeq, all.size()), to = Math.min(all.size(), from + count);
        result.list = new ArrayList<>(all.subList(from, to));
        result.nextSeq = to;
        result.finished = to >= all.size();
        V2TIMManager.succeed(callback, result);
    }

    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        V2TIMConversation c = existing(conversationID, callback);
        if (c != null) {
            V2TIMManager.succeed(callback, c);
        }
    }

    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        V2TIMConversation c = existing(conversationID, callback);
        if (c != null) {
            of(c.owner).remove(conversationID);
            c.messages.forEach(m -> m.holders.remove(c.owner));
            V2TIMManager.succeed(callback);
            changed(c, null);
        }
    }

    /** Makes a change to the acting user's conversation (made when missing). */
    private static void update(String conversationID, V2TIMCallback callback, java.util.function.Consumer<V2TIMConversation> change) {
        if (valid(conversationID, callback)) {
            V2TIMConversation c = get(conversationID, true);
            change.accept(c);
            V2TIMManager.succeed(callback);
            changed(c, false);
        }
    }

    public void setConversationDraft(String conversationID, String draftText, V2TIMCallback callback) {
        update(conversationID, callback, c -> {
            c.draftText = draftText == null || draftText.isEmpty() ? null : draftText;
            c.draftTimestamp = c.draftText == null ? 0 : System.currentTimeMillis() / 1000;
        });
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        update(conversationID, callback, c -> c.pinned = isPinned);
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        if (V2TIMManager.ready(callback)) {
            V2TIMManager.succeed(callback, total(V2TIMManager.me()));
        }
    }

    /** Sets or clears a mark (a bit such as 1, 2, 4, 8) on each conversation; each has its own result. */
    public void markConversation(List<String> conversationIDList, long markType, boolean enableMark,
                                 V2TIMValueCallback<List<V2TIMConversationOperationResult>> callback) {
        if (!V2TIMManager.ready(callback)) {
            return;
        }
        if (conversationIDList == null || conversationIDList.isEmpty() || markType <= 0) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "conversationIDList is empty or markType is invalid");
            return;
        }
        List<V2TIMConversationOperationResult> results = new ArrayList<>();
        for (String id : conversationIDList) {
            V2TIMConversation c = get(id, false);
            V2TIMConversationOperationResult r = new V2TIMConversationOperationResult();
            r.conversationID = id;
            r.resultCode = c == null ? V2TIMManager.ERR_INVALID_PARAMETERS : 0;
            r.resultInfo = c == null ? "conversation not found" : "";
            if (c != null) {
                c.markList.remove((Long) markType);
                if (enableMark) {
                    c.markList.add(markType);
                }
                changed(c, false);
            }
            results.add(r);
        }
        V2TIMManager.succeed(callback, results);
    }
}
