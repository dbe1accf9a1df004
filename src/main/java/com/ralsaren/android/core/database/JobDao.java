/*
 * Maps Job objects to the nine-column jobs table for the greenDAO AbstractDao base class, in the
 * column order fixed by the Properties ordinals. Dates are stored as epoch milliseconds in INTEGER
 * columns and the read flag as 1 or 0. On write, the nullable text, date, deadline and searcher
 * values are skipped when null. On read, those columns are checked with isNull, so a null survives
 * the round trip. Tag and status are written without a check and must be set. readEntity builds a
 * new Job, its overload refills an existing one, and updateKeyAfterInsert stores the new row id.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "jobs".
*/
public class JobDao extends AbstractDao<Job, Long> {

    public static final String TABLENAME = "jobs";

    /**
     * Properties of entity Job.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Tag = new Property(1, String.class, "tag", false, "TAG");
        public final static Property Status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        /**
         * Priority and Read use primitive types, so their columns are NOT NULL and an entity can
         * never hold null for them.
         */
        public final static Property Priority = new Property(4, int.class, "priority", false, "PRIORITY");
        public final static Property Date = new Property(5, java.util.Date.class, "date", false, "DATE");
        public final static Property Deadline = new Property(6, java.util.Date.class, "deadline", false, "DEADLINE");
        public final static Property Read = new Property(7, boolean.class, "read", false, "READ");
        public final static Property Searcher = new Property(8, String.class, "searcher", false, "SEARCHER");
    }


    public JobDao(DaoConfig config) {
        super(config);
    }
    
    public JobDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DATE and DEADLINE are INTEGER columns that hold millisecond counts. TEXT, DATE, DEADLINE
        // and SEARCHER are the only columns other than _id that accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"jobs\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TAG\" TEXT NOT NULL ," + // 1: tag
                "\"STATUS\" TEXT NOT NULL ," + // 2: status
                "\"TEXT\" TEXT," + // 3: text
                "\"PRIORITY\" INTEGER NOT NULL ," + // 4: priority
                "\"DATE\" INTEGER," + // 5: date
                "\"DEADLINE\" INTEGER," + // 6: deadline
                "\"READ\" INTEGER NOT NULL ," + // 7: read
                "\"SEARCHER\" TEXT);"); // 8: searcher
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"jobs\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Job entity) {
        // The statement is reused between entities, so bindings are cleared first. Each value
        // skipped below because it is null then reaches SQLite as NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Tag and status are bound without a null check to match their NOT NULL columns, so they
        // must be set before saving.
        stmt.bindString(2, entity.getTag());
        stmt.bindString(3, entity.getStatus());
 
        // Optional values are bound only when present, and the cleared binding leaves an absent
        // one NULL.
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        stmt.bindLong(5, entity.getPriority());
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as Date.getTime(), so a date whose getTime() is 1500 is written as 1500.
            stmt.bindLong(6, date.getTime());
        }
 
        java.util.Date deadline = entity.getDeadline();
        if (deadline != null) {
            stmt.bindLong(7, deadline.getTime());
        }
        // true is written as 1 and false as 0.
        stmt.bindLong(8, entity.getRead() ? 1L: 0L);
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(9, searcher);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first cursor column of this entity, so the key comes from offset+0 and
        // searcher from offset+8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Job readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which must match the Properties
        // ordinals.
        Job entity = new Job( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // tag
            cursor.getString(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
            cursor.getInt(offset + 4), // priority
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // date
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // deadline
            cursor.getShort(offset + 7) != 0, // read
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // searcher
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Job entity, int offset) {
        // Refills an existing entity in place using the same column mapping as the
        // constructor-based readEntity above, so the two must be changed together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTag(cursor.getString(offset + 1));
        entity.setStatus(cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPriority(cursor.getInt(offset + 4));
        entity.setDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setDeadline(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setRead(cursor.getShort(offset + 7) != 0);
        entity.setSearcher(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Job entity, long rowId) {
        // Copies the SQLite row id into the entity so that it carries its key after the insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Job entity) {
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
