/*
 * Local storage for conversations, user profiles and messages, kept in one SQLite file per user id
 * and reached through one cached manager per uid. Every method goes through a single DaoSession
 * with no identity scope, so entities are not shared from a cache between queries. The
 * lookup-then-write methods are synchronized on the manager, so two such calls cannot interleave
 * the check and the write. Message paging hands each page, oldest first, to the listener on the
 * calling thread.
 */
package cn.bmob.newim.db;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMReceiveStatus;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoMaster;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.db.dao.MessageDao;
import cn.bmob.newim.db.dao.UserInfoDao;
import cn.bmob.newim.listener.MessagesQueryListener;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库管理，每个用户一个数据库
 */
public class BmobIMDBManager {

    /**
     * 查询或创建会话的回调
     */
    public interface DBQueryCallback {
        void done(BmobIMConversation c);
    }

    /**
     * Only touched inside the static synchronized getInstance; entries are never removed, so each
     * user's database stays open for the life of the process.
     */
    private static final Map<String, BmobIMDBManager> managers = new HashMap<>();

    private final DaoSession session;

    private BmobIMDBManager(String uid) {
        // uid "u1" gives the file "bmobim_u1.db"; getWritableDatabase opens or creates it at once,
        // and DevOpenHelper drops and recreates all tables on a schema upgrade.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(BmobIMClient.getContext(), "bmobim_" + uid + ".db", null);
        session = new DaoMaster(helper.getWritableDatabase()).newSession(IdentityScopeType.None);
    }

    public static synchronized BmobIMDBManager getInstance(String uid) {
        BmobIMDBManager manager = managers.get(uid);
        if (manager == null) {
            manager = new BmobIMDBManager(uid);
            managers.put(uid, manager);
        }
        return manager;
    }

    /*********************************会话*********************************/

    /** 全部会话，最近更新的在前 */
    public List<BmobIMConversation> getAllConversation() {
        return session.getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.UpdateTime).list();
    }

    public BmobIMConversation getConversation(String conversationId) {
        // unique() returns null when no row matches; CONVERSATION_ID is declared UNIQUE, so at
        // most one row can match.
        return session.getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationId.eq(conversationId)).unique();
    }

    /**
     * 返回已保存的同id会话，没有时保存传入的会话；callback可为null
     */
    public synchronized BmobIMConversation getOrCreateConversation(BmobIMConversation conversation, DBQueryCallback callback) {
        // When a row exists, the stored copy is returned and the fields of the passed object are
        // not written; on insert, the new row id is set on the passed object.
        BmobIMConversation stored = getConversation(conversation.getConversationId());
        if (stored == null) {
            session.getConversationDao().insert(conversation);
            stored = conversation;
        }
        if (callback != null) {
            callback.done(stored);
        }
        return stored;
    }

    public synchronized void insertOrReplaceConversation(BmobIMConversation conversation) {
        BmobIMConversation stored = getConversation(conversation.getConversationId());
        if (stored != null) {
            // Reusing the stored row id makes the replace overwrite the same _id, rather than the
            // clash on the unique conversation id deleting the row and inserting it again under a
            // new id.
            conversation.setId(stored.getId());
        }
        session.getConversationDao().insertOrReplace(conversation);
    }

    public void deleteConversation(String conversationId) {
        session.getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationId.eq(conversationId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void clearAllConversion() {
        session.getConversationDao().deleteAll();
    }

    /*********************************用户资料*********************************/

    public List<BmobIMUserInfo> getAllUserInfo() {
        return session.getUserInfoDao().loadAll();
    }

    public BmobIMUserInfo getUserInfo(String userId) {
        return session.getUserInfoDao().queryBuilder().where(UserInfoDao.Properties.UserId.eq(userId)).unique();
    }

    /**
     * 保存或更新用户资料，返回其行id
     */
    public synchronized long insertOrUpdateUserInfo(BmobIMUserInfo info) {
        BmobIMUserInfo stored = getUserInfo(info.getUserId());
        // Same id reuse for profiles; the return value is the row id from insertOrReplace.
        if (stored != null) {
            info.setId(stored.getId());
        }
        return session.getUserInfoDao().insertOrReplace(info);
    }

    public void insertBatchUserInfo(final List<BmobIMUserInfo> list) {
        // The whole list is written in one transaction, with the per-item lock taken inside it; an
        // exception rolls back every item.
        session.runInTx(new Runnable() {
            @Override
            public void run() {
                for (BmobIMUserInfo info : list) {
                    insertOrUpdateUserInfo(info);
                }
            }
        });
    }

    /*********************************消息*********************************/

    public void insertOrUpdateMessage(BmobIMMessage message) {
        session.getMessageDao().insertOrReplace(message);
    }

    /**
     * 同一会话中已有同一发送方、同一创建时间（版本号）的消息
     */
    public boolean containMessage(BmobIMMessage message) {
        // All three columns must match, so the same sender and time in a different conversation do
        // not count as a duplicate.
        return session.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(message.getConversationId()),
                MessageDao.Properties.FromId.eq(message.getFromId()),
                MessageDao.Properties.CreateTime.eq(message.getCreateTime())).count() > 0;
    }

    public void deleteMessage(BmobIMMessage message) {
        session.getMessageDao().delete(message);
    }

    public void deleteBatchMessages(List<BmobIMMessage> list) {
        session.getMessageDao().deleteInTx(list);
    }

    public void clearMessage(String conversationId) {
        session.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /** 会话内的消息全部置为已读 */
    public void updateReceiveStatus(String conversationId) {
        // Only NOTREAD rows in the conversation change to READED; rows with any other status are
        // left alone.
        session.getDatabase().execSQL("UPDATE \"MESSAGE\" SET \"RECEIVE_STATUS\"=? WHERE \"CONVERSATION_ID\"=? AND \"RECEIVE_STATUS\"=?",
                new Object[]{BmobIMReceiveStatus.READED.getStatus(), conversationId, BmobIMReceiveStatus.NOTREAD.getStatus()});
    }

    public long getUnReadCount(String conversationId) {
        return session.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId),
                MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.NOTREAD.getStatus())).count();
    }

    public long getAllUnReadCount() {
        return session.getMessageDao().queryBuilder().where(MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.NOTREAD.getStatus())).count();
    }

    /**
     * 最新的一页消息，按时间先后排列
     */
    public void loadMessages(String conversationId, int limit, MessagesQueryListener listener) {
        // Long.MAX_VALUE as the upper bound lets every creation time qualify.
        loadMoreMessages(conversationId, Long.MAX_VALUE, limit, listener);
    }

    /**
     * 创建时间早于time的一页消息，按时间先后排列
     */
    public void loadMoreMessages(String conversationId, long time, int limit, MessagesQueryListener listener) {
        // Sorting newest first, with ties broken by Id, makes the limit keep the newest rows;
        // reversing then gives oldest first. With times 1..10, time 8 and limit 3, the query
        // yields 7,6,5 and the listener gets 5,6,7. Passing 5 next fetches the page before it.
        List<BmobIMMessage> list = session.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId),
                MessageDao.Properties.CreateTime.lt(time))
                .orderDesc(MessageDao.Properties.CreateTime, MessageDao.Properties.Id).limit(limit).list();
        Collections.reverse(list);
        // Called synchronously, with the error always null.
        listener.internalDone(list, null);
    }
}
