/*
 * Maps BmobIMMessage objects to rows of the MESSAGE table through greenDAO's AbstractDao, keyed by
 * the Long _id column. The same fourteen columns appear in four places, in the same order: the
 * Properties ordinals, the column list in createTable, the 1-based bind indexes in bindValues and
 * the cursor offsets in readEntity. Adding or moving a column means changing all four together.
 * Inserts go through bindValues and then updateKeyAfterInsert, and reads go through readKey and
 * readEntity. A conversation's messages come from one cached query that takes the conversation key
 * as a parameter.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<BmobIMMessage, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity BmobIMMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, a field name, a primary-key flag and a
         * column name; ordinal n is cursor offset n and bind index n+1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationId = new Property(1, String.class, "conversationId", false, "CONVERSATION_ID");
        /**
         * Primitive int and long properties such as this one match NOT NULL columns in createTable
         * and are always bound, while Long and String properties may be null.
         */
        public final static Property ConversationType = new Property(2, int.class, "conversationType", false, "CONVERSATION_TYPE");
        public final static Property FromId = new Property(3, String.class, "fromId", false, "FROM_ID");
        public final static Property ToId = new Property(4, String.class, "toId", false, "TO_ID");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property MsgType = new Property(6, String.class, "msgType", false, "MSG_TYPE");
        public final static Property CreateTime = new Property(7, long.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(8, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property SendStatus = new Property(9, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property ReceiveStatus = new Property(10, int.class, "receiveStatus", false, "RECEIVE_STATUS");
        public final static Property Extra = new Property(11, String.class, "extra", false, "EXTRA");
        /**
         * CkeyId is the column the conversation-messages query filters on.
         */
        public final static Property CkeyId = new Property(12, Long.class, "ckeyId", false, "CKEY_ID");
        public final static Property UKeyId = new Property(13, Long.class, "uKeyId", false, "U_KEY_ID");
    }

    /**
     * Kept only so attachEntity can hand it to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by _queryBmobIMConversation_Messages and reused afterwards; the build is
     * guarded by synchronizing on this DAO.
     */
    private Query<BmobIMMessage> bmobIMConversation_MessagesQuery;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "MESSAGE", so
        // running it on an existing table does nothing instead of raising an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it when no id is bound and
        // never hands out the id of a deleted row again.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONVERSATION_ID\" TEXT," + // 1: conversationId
                "\"CONVERSATION_TYPE\" INTEGER NOT NULL ," + // 2: conversationType
                "\"FROM_ID\" TEXT," + // 3: fromId
                "\"TO_ID\" TEXT," + // 4: toId
                "\"CONTENT\" TEXT," + // 5: content
                "\"MSG_TYPE\" TEXT," + // 6: msgType
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 7: createTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 8: updateTime
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 9: sendStatus
                "\"RECEIVE_STATUS\" INTEGER NOT NULL ," + // 10: receiveStatus
                "\"EXTRA\" TEXT," + // 11: extra
                "\"CKEY_ID\" INTEGER," + // 12: ckeyId
                "\"U_KEY_ID\" INTEGER);"); // 13: uKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL raise an SQL error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMMessage entity) {
        // The compiled statement is reused across entities, and null fields are skipped below, so
        // without this clear a null field would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite generates the key.
            stmt.bindLong(1, id);
        }
        bindString(stmt, 2, entity.getConversationId());
        // SQLiteStatement indexes start at 1, one above the Property ordinal: conversationType is
        // ordinal 2 and bind index 3.
        stmt.bindLong(3, entity.getConversationType());
        bindString(stmt, 4, entity.getFromId());
        bindString(stmt, 5, entity.getToId());
        bindString(stmt, 6, entity.getContent());
        bindString(stmt, 7, entity.getMsgType());
        stmt.bindLong(8, entity.getCreateTime());
        stmt.bindLong(9, entity.getUpdateTime());
        stmt.bindLong(10, entity.getSendStatus());
        stmt.bindLong(11, entity.getReceiveStatus());
        bindString(stmt, 12, entity.getExtra());
        Long ckeyId = entity.getCkeyId();
        if (ckeyId != null) {
            stmt.bindLong(13, ckeyId);
        }
        Long uKeyId = entity.getUKeyId();
        if (uKeyId != null) {
            stmt.bindLong(14, uKeyId);
        }
    }

    /**
     * A skipped null leaves the parameter unbound, which SQLite stores as NULL once clearBindings
     * has run.
     */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected void attachEntity(BmobIMMessage entity) {
        super.attachEntity(entity);
        // After the base attach step, the entity receives the session this DAO was created with;
        // this is the only use of that field.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so _id is the first of them;
        // a NULL there gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BmobIMMessage readEntity(Cursor cursor, int offset) {
        // getLong reads a NULL as 0, so each nullable column is tested with isNull first, while
        // NOT NULL columns go straight into primitive arguments; the argument order must match
        // BmobIMMessage's constructor.
        return new BmobIMMessage(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationId
                cursor.getInt(offset + 2), // conversationType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fromId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // toId
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // msgType
                cursor.getLong(offset + 7), // createTime
                cursor.getLong(offset + 8), // updateTime
                cursor.getInt(offset + 9), // sendStatus
                cursor.getInt(offset + 10), // receiveStatus
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // extra
                cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // ckeyId
                cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // uKeyId
        );
    }

    /** Not used: entities are read as new objects. */
    @Override
    public void readEntity(Cursor cursor, BmobIMMessage entity, int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Long updateKeyAfterInsert(BmobIMMessage entity, long rowId) {
        // Because _id is declared INTEGER PRIMARY KEY, the row id SQLite returns for the insert is
        // the _id, so writing it back gives the entity the key it was stored under.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BmobIMMessage entity) {
        // A null entity and an entity that has never been saved both yield a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "messages" to-many relationship of BmobIMConversation. */
    public List<BmobIMMessage> _queryBmobIMConversation_Messages(Long ckeyId) {
        // Only the build is synchronized, so two threads arriving together create one shared Query
        // rather than two.
        synchronized (this) {
            if (bmobIMConversation_MessagesQuery == null) {
                QueryBuilder<BmobIMMessage> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder at parameter 0 that setParameter fills on each
                // call, so the one built query serves every ckeyId.
                queryBuilder.where(Properties.CkeyId.eq(null));
                // Ascending createTime returns the conversation's messages oldest first.
                queryBuilder.orderAsc(Properties.CreateTime);
                bmobIMConversation_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the shared query, so setting the
        // parameter here does not disturb a concurrent call on another thread.
        Query<BmobIMMessage> query = bmobIMConversation_MessagesQuery.forCurrentThread();
        query.setParameter(0, ckeyId);
        return query.list();
    }
}
