/*
 * Message entity persisted with greenDAO, with a constructor that builds a message from a server
 * JSON payload. The to-one links to a conversation and a user info are resolved lazily through the
 * attached DaoSession. Each link caches the loaded object together with the key it was loaded for,
 * and loads again once ckeyId or uKeyId changes. Transient fields are skipped by Java
 * serialization.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.protocol.payload.IncomingMessageJson;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.db.dao.MessageDao;
import cn.bmob.newim.db.dao.UserInfoDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 消息实体
 */
public class BmobIMMessage implements Serializable {

    /**
     * Boxed, so the row id can be null.
     */
    private Long id;
    private String conversationId;
    private int conversationType;
    private String fromId;
    private String toId;
    private String content;
    private String msgType;
    /**
     * A message built from server JSON sets both timestamps to the server's version number.
     */
    private long createTime;
    private long updateTime;
    private int sendStatus;
    private int receiveStatus;
    private String extra;
    /**
     * ckeyId is the key that getBmobIMConversation loads by, and uKeyId is the key that
     * getBmobIMUserInfo loads by.
     */
    private Long ckeyId;
    private Long uKeyId;

    /** 暂态消息不存本地数据库 */
    protected transient boolean isTransient;

    /**
     * The fields ending in __resolvedKey record which key the cached object was loaded with.
     */
    private transient DaoSession daoSession;
    private transient MessageDao myDao;
    private transient BmobIMConversation bmobIMConversation;
    private transient Long bmobIMConversation__resolvedKey;
    private transient BmobIMUserInfo bmobIMUserInfo;
    private transient Long bmobIMUserInfo__resolvedKey;

    public BmobIMMessage() {
    }

    /**
     * Sets every persistent column; isTransient stays false and no DaoSession is attached.
     */
    public BmobIMMessage(Long id, String conversationId, int conversationType, String fromId, String toId, String content, String msgType, long createTime, long updateTime, int sendStatus, int receiveStatus, String extra, Long ckeyId, Long uKeyId) {
        this.id = id;
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.fromId = fromId;
        this.toId = toId;
        this.content = content;
        this.msgType = msgType;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.sendStatus = sendStatus;
        this.receiveStatus = receiveStatus;
        this.extra = extra;
        this.ckeyId = ckeyId;
        this.uKeyId = uKeyId;
    }

    /**
     * 由服务器下发的消息构建，版本号即创建时间；extra中的isTransient标识暂态消息
     */
    public BmobIMMessage(JSONObject json) {
        // Only the sender, type, sub-type, content, extra and version come from the payload;
        // conversationId and toId stay null.
        IncomingMessageJson incoming = new IncomingMessageJson(json);
        this.fromId = incoming.getFromId();
        this.msgType = incoming.getType();
        this.conversationType = incoming.getSubType();
        this.content = incoming.getContent();
        this.extra = incoming.getExtra();
        this.createTime = incoming.getVersion();
        this.updateTime = incoming.getVersion();
        // An incoming message starts as NOTREAD (0).
        this.receiveStatus = BmobIMReceiveStatus.NOTREAD.getStatus();
        try {
            // For example, extra {"isTransient":true} gives true. A null or empty extra gives
            // false without parsing. Text that is not JSON throws, and the catch also gives false.
            this.isTransient = !TextUtils.isEmpty(extra) && new JSONObject(extra).optBoolean("isTransient");
        } catch (Exception e) {
            this.isTransient = false;
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity; myDao becomes null, and the lazy getters then throw
        // DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(int receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public Long getCkeyId() {
        return ckeyId;
    }

    public void setCkeyId(Long ckeyId) {
        this.ckeyId = ckeyId;
    }

    public Long getUKeyId() {
        return uKeyId;
    }

    public void setUKeyId(Long uKeyId) {
        this.uKeyId = uKeyId;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    /** To-one relationship, resolved on first access. */
    public BmobIMConversation getBmobIMConversation() {
        Long __key = this.ckeyId;
        // The cached object is reused only while the key it was loaded with equals the current
        // ckeyId. A changed ckeyId, or no earlier load, means the conversation is loaded again
        // through the session.
        if (bmobIMConversation__resolvedKey == null || !bmobIMConversation__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ConversationDao targetDao = daoSession.getConversationDao();
            BmobIMConversation bmobIMConversationNew = targetDao.load(__key);
            // The object and its key are written together under the lock, so the two never
            // disagree.
            synchronized (this) {
                bmobIMConversation = bmobIMConversationNew;
                bmobIMConversation__resolvedKey = __key;
            }
        }
        return bmobIMConversation;
    }

    public void setBmobIMConversation(BmobIMConversation bmobIMConversation) {
        synchronized (this) {
            this.bmobIMConversation = bmobIMConversation;
            // ckeyId follows the object's id and is null for a null object. The cache is marked
            // resolved for that key, so the next get returns this object without loading.
            ckeyId = bmobIMConversation == null ? null : bmobIMConversation.getId();
            bmobIMConversation__resolvedKey = ckeyId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public BmobIMUserInfo getBmobIMUserInfo() {
        Long __key = this.uKeyId;
        // Same rule as the conversation link, but keyed by uKeyId and loaded through the
        // UserInfoDao.
        if (bmobIMUserInfo__resolvedKey == null || !bmobIMUserInfo__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserInfoDao targetDao = daoSession.getUserInfoDao();
            BmobIMUserInfo bmobIMUserInfoNew = targetDao.load(__key);
            synchronized (this) {
                bmobIMUserInfo = bmobIMUserInfoNew;
                bmobIMUserInfo__resolvedKey = __key;
            }
        }
        return bmobIMUserInfo;
    }

    public void setBmobIMUserInfo(BmobIMUserInfo bmobIMUserInfo) {
        synchronized (this) {
            this.bmobIMUserInfo = bmobIMUserInfo;
            // A BmobIMUserInfo made without an id, as the three-argument constructor does, leaves
            // uKeyId null.
            uKeyId = bmobIMUserInfo == null ? null : bmobIMUserInfo.getId();
            bmobIMUserInfo__resolvedKey = uKeyId;
        }
    }
}
