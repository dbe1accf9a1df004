/*
 * Maps JobCommand objects to rows of the job_commands table for the greenDAO AbstractDao base
 * class. The Properties ordinals fix the column order used throughout: property n is bound at
 * statement index n+1 and read from cursor column offset+n. createTable and dropTable manage the
 * schema, bindValues writes an entity into a compiled insert or update statement, and readKey and
 * the two readEntity overloads turn cursor rows back into keys or entities. After an insert,
 * updateKeyAfterInsert copies the new row id into the entity.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "job_commands".
*/
public class JobCommandDao extends AbstractDao<JobCommand, Long> {

    /**
     * The same name is also written out in the SQL of createTable and dropTable, so a rename must
     * change all three places.
     */
    public static final String TABLENAME = "job_commands";

    /**
     * Properties of entity JobCommand.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Command = new Property(1, String.class, "command", false, "COMMAND");
        public final static Property Status = new Property(2, String.class, "status", false, "STATUS");
    }


    public JobCommandDao(DaoConfig config) {
        super(config);
    }
    
    public JobCommandDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id keeps SQLite from reusing the id of a deleted row, and COMMAND and
        // STATUS reject NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"job_commands\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"COMMAND\" TEXT NOT NULL ," + // 1: command
                "\"STATUS\" TEXT NOT NULL );"); // 2: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"job_commands\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, JobCommand entity) {
        // The compiled statement is reused across entities, so clearing it first matters: a null
        // id is skipped below and must reach SQLite as NULL, which lets it assign the next id,
        // rather than keep the id bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Command and status are bound with no null check, which matches their NOT NULL columns,
        // so both must be set before the entity is inserted or updated.
        stmt.bindString(2, entity.getCommand());
        stmt.bindString(3, entity.getStatus());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so with offset 3 the key
        // is read from column 3 and the command from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public JobCommand readEntity(Cursor cursor, int offset) {
        JobCommand entity = new JobCommand( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // command
            cursor.getString(offset + 2) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, JobCommand entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCommand(cursor.getString(offset + 1));
        entity.setStatus(cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(JobCommand entity, long rowId) {
        // Writes the SQLite row id back into the entity so that it carries its key after the
        // insert, and returns the same value as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(JobCommand entity) {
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
