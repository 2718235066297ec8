/*
 * Builds one DAO of each kind for a session over a shared database, each with its own config copy
 * and an identity scope of the requested type, and registers each DAO under its entity class so
 * generic session calls reach the right DAO.
 */
package cn.bmob.newim.db.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final ConversationDao conversationDao;
    private final MessageDao messageDao;
    private final UserInfoDao userInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        conversationDao = new ConversationDao(config(daoConfigMap, ConversationDao.class, type), this);
        messageDao = new MessageDao(config(daoConfigMap, MessageDao.class, type), this);
        userInfoDao = new UserInfoDao(config(daoConfigMap, UserInfoDao.class, type), this);
        // This mapping from entity class to DAO serves session-level calls that take only an
        // entity.
        registerDao(BmobIMConversation.class, conversationDao);
        registerDao(BmobIMMessage.class, messageDao);
        registerDao(BmobIMUserInfo.class, userInfoDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap, Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning keeps the identity scope per session instead of sharing it through the master's
        // map; a DAO class missing from the map throws NullPointerException here.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }
}
