/*
 * Maps BmobIMUserInfo objects to rows of the USER_INFO table through greenDAO's AbstractDao, keyed
 * by the Long _id column. An insert binds the four fields in Properties order and then copies
 * SQLite's row id back into the entity. A read builds a new entity from four consecutive cursor
 * columns that start at a given offset. Unlike MessageDao, it keeps no session and defines no
 * queries of its own.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMUserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER_INFO".
 */
public class UserInfoDao extends AbstractDao<BmobIMUserInfo, Long> {

    public static final String TABLENAME = "USER_INFO";

    /**
     * Properties of entity BmobIMUserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
    }

    public UserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // USER_ID is UNIQUE, so inserting a second row with the same non-null userId fails with a
        // constraint error, while SQLite lets several rows hold a NULL userId.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT UNIQUE ," + // 1: userId
                "\"NAME\" TEXT," + // 2: name
                "\"AVATAR\" TEXT);"); // 3: avatar
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMUserInfo entity) {
        // Clearing first makes every field skipped below as null become NULL instead of a value
        // left over from the previous entity.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // When the id is unbound SQLite picks the key; bind index 1 matches ordinal 0.
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The column at offset holds _id; a NULL there gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BmobIMUserInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order (id, userId, name, avatar) at offsets 0 to 3
        // from offset, each NULL column read as null.
        return new BmobIMUserInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // avatar
        );
    }

    /** Not used: entities are read as new objects. */
    @Override
    public void readEntity(Cursor cursor, BmobIMUserInfo entity, int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Long updateKeyAfterInsert(BmobIMUserInfo entity, long rowId) {
        // With _id declared INTEGER PRIMARY KEY, the insert's row id is the _id, so the entity
        // learns its stored key here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BmobIMUserInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
