/*
 * Maps Dispatcher to the dispatchers table for greenDAO. createTable and dropTable manage the
 * schema, bindValues writes an entity into a statement, and readKey and the readEntity methods
 * read one back from a cursor. The Properties ordinals, the CREATE TABLE column order and the
 * cursor offsets all follow the same order (id, displayName, searcher), so a column that is added
 * or moved must change in all three.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "dispatchers".
*/
public class DispatcherDao extends AbstractDao<Dispatcher, Long> {

    public static final String TABLENAME = "dispatchers";

    /**
     * Properties of entity Dispatcher.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 ties the id field to the _id primary key column.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property DisplayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Searcher = new Property(2, String.class, "searcher", false, "SEARCHER");
    }


    public DispatcherDao(DaoConfig config) {
        super(config);
    }
    
    public DispatcherDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"dispatchers\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"DISPLAY_NAME\" TEXT NOT NULL ," + // 1: displayName
                "\"SEARCHER\" TEXT);"); // 2: searcher
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"dispatchers\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Dispatcher entity) {
        stmt.clearBindings();
        // Statement indexes start at 1 while cursor offsets start at 0, so id is bind index 1 but
        // cursor offset 0.
        stmt.bindLong(1, entity.getId());
        // DISPLAY_NAME is NOT NULL, and Android's bindString rejects null with
        // IllegalArgumentException, so a Dispatcher needs a display name before it is saved.
        stmt.bindString(2, entity.getDisplayName());
 
        String searcher = entity.getSearcher();
        // A null searcher is left unbound, and since clearBindings has reset it, the column gets
        // NULL.
        if (searcher != null) {
            stmt.bindString(3, searcher);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Dispatcher readEntity(Cursor cursor, int offset) {
        // offset lets the row start further into a wider cursor. id and displayName are read
        // without a null check because the schema forbids NULL in those columns.
        Dispatcher entity = new Dispatcher( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // displayName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // searcher
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Dispatcher entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.getString(offset + 1));
        entity.setSearcher(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Dispatcher entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the SQLite rowid is the _id value, so this only writes
        // the bound key back.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Dispatcher entity) {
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
