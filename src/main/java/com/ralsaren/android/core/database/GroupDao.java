/*
 * Maps Group to the groups table for greenDAO, in the same way DispatcherDao does for Dispatcher,
 * but with a local key: _id is AUTOINCREMENT and the entity's id is a nullable Long. bindValues
 * leaves the key unbound when it is null so SQLite picks one, and updateKeyAfterInsert writes that
 * rowid back into the entity. The Properties ordinals, CREATE TABLE column order and cursor
 * offsets run in the same order, from 0 (id) through 6 (searcher).
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "groups".
*/
public class GroupDao extends AbstractDao<Group, Long> {

    public static final String TABLENAME = "groups";

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Long rather than long, so null can stand for a group that has not been inserted yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property DispatchGroup = new Property(3, boolean.class, "dispatchGroup", false, "DISPATCH_GROUP");
        public final static Property SystemId = new Property(4, String.class, "systemId", false, "SYSTEM_ID");
        public final static Property SystemName = new Property(5, String.class, "systemName", false, "SYSTEM_NAME");
        public final static Property Searcher = new Property(6, String.class, "searcher", false, "SEARCHER");
    }


    public GroupDao(DaoConfig config) {
        super(config);
    }
    
    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the key of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"groups\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: groupId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"DISPATCH_GROUP\" INTEGER NOT NULL ," + // 3: dispatchGroup
                "\"SYSTEM_ID\" TEXT NOT NULL ," + // 4: systemId
                "\"SYSTEM_NAME\" TEXT," + // 5: systemName
                "\"SEARCHER\" TEXT);"); // 6: searcher
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"groups\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With id null, bind index 1 stays NULL after clearBindings, and SQLite gives the row a
        // new key. For example, an insert that gets rowid 7 leaves the entity with id 7 through
        // updateKeyAfterInsert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroupId());
        // NAME and SYSTEM_ID are NOT NULL, and bindString rejects null with
        // IllegalArgumentException, so both must be set before a save.
        stmt.bindString(3, entity.getName());
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        stmt.bindLong(4, entity.getDispatchGroup() ? 1L: 0L);
        stmt.bindString(5, entity.getSystemId());
 
        String systemName = entity.getSystemName();
        // Optional columns are bound only when set; otherwise they stay NULL.
        if (systemName != null) {
            stmt.bindString(6, systemName);
        }
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(7, searcher);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column may be NULL, so it is checked first, since getLong cannot return null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Group readEntity(Cursor cursor, int offset) {
        // Any nonzero dispatchGroup reads back as true, which matches the 1 or 0 that bindValues
        // writes.
        Group entity = new Group( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupId
            cursor.getString(offset + 2), // name
            cursor.getShort(offset + 3) != 0, // dispatchGroup
            cursor.getString(offset + 4), // systemId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // systemName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // searcher
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        // Fills an existing Group in place, reading the same columns and offsets as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setDispatchGroup(cursor.getShort(offset + 3) != 0);
        entity.setSystemId(cursor.getString(offset + 4));
        entity.setSystemName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSearcher(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Group entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Group entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
