/*
 * Maps SubscriberConfig objects to the SUBSCRIBER_CONFIG table for the greenDAO AbstractDao base
 * class, in the column order fixed by the Properties ordinals. SUBSCRIBER_ID is UNIQUE and NOT
 * NULL, so each login can have one row. SUBSCRIBER_SYSTEM_ID is the only data column that may be
 * NULL: bindValues skips it when null, and readEntity maps a NULL column back to null. The
 * remaining ints are stored as INTEGER, and the row id is copied into the entity after an insert.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SUBSCRIBER_CONFIG".
*/
public class SubscriberConfigDao extends AbstractDao<SubscriberConfig, Long> {

    /**
     * The same name is also written out in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "SUBSCRIBER_CONFIG";

    /**
     * Properties of entity SubscriberConfig.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SubscriberId = new Property(1, String.class, "subscriberId", false, "SUBSCRIBER_ID");
        public final static Property SubscriberType = new Property(2, int.class, "subscriberType", false, "SUBSCRIBER_TYPE");
        public final static Property SubscriberSystemId = new Property(3, String.class, "subscriberSystemId", false, "SUBSCRIBER_SYSTEM_ID");
        public final static Property MicrophoneVolume = new Property(4, int.class, "microphoneVolume", false, "MICROPHONE_VOLUME");
        public final static Property SpeakerVolume = new Property(5, int.class, "speakerVolume", false, "SPEAKER_VOLUME");
    }


    public SubscriberConfigDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriberConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because SUBSCRIBER_ID is UNIQUE, inserting a second config for a login that already has
        // one fails. AUTOINCREMENT keeps a deleted row's id from being reused.
        db.execSQL("CREATE TABLE " + constraint + "\"SUBSCRIBER_CONFIG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SUBSCRIBER_ID\" TEXT UNIQUE NOT NULL ," + // 1: subscriberId
                "\"SUBSCRIBER_TYPE\" INTEGER NOT NULL ," + // 2: subscriberType
                "\"SUBSCRIBER_SYSTEM_ID\" TEXT," + // 3: subscriberSystemId
                "\"MICROPHONE_VOLUME\" INTEGER NOT NULL ," + // 4: microphoneVolume
                "\"SPEAKER_VOLUME\" INTEGER NOT NULL );"); // 5: speakerVolume
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBSCRIBER_CONFIG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SubscriberConfig entity) {
        // The statement is reused, so clearing it makes a skipped null id or system id reach
        // SQLite as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // subscriberId is bound without a null check, matching its NOT NULL column, so it must be
        // set before saving.
        stmt.bindString(2, entity.getSubscriberId());
        stmt.bindLong(3, entity.getSubscriberType());
 
        // The system id is bound only when present, and the cleared binding stores NULL otherwise.
        String subscriberSystemId = entity.getSubscriberSystemId();
        if (subscriberSystemId != null) {
            stmt.bindString(4, subscriberSystemId);
        }
        // The int volumes are widened to long for their INTEGER columns.
        stmt.bindLong(5, entity.getMicrophoneVolume());
        stmt.bindLong(6, entity.getSpeakerVolume());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first cursor column of this entity, so the key comes from offset+0 and the
        // speaker volume from offset+5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SubscriberConfig readEntity(Cursor cursor, int offset) {
        SubscriberConfig entity = new SubscriberConfig( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // subscriberId
            cursor.getInt(offset + 2), // subscriberType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subscriberSystemId
            cursor.getInt(offset + 4), // microphoneVolume
            cursor.getInt(offset + 5) // speakerVolume
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SubscriberConfig entity, int offset) {
        // Refills an existing entity in place using the same mapping as the constructor-based
        // readEntity above, so the two must be changed together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubscriberId(cursor.getString(offset + 1));
        entity.setSubscriberType(cursor.getInt(offset + 2));
        entity.setSubscriberSystemId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMicrophoneVolume(cursor.getInt(offset + 4));
        entity.setSpeakerVolume(cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SubscriberConfig entity, long rowId) {
        // Stores the new row id in the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SubscriberConfig entity) {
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
