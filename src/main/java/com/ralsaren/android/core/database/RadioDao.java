/*
 * Maps Radio objects to rows of the SQLite table "radios" for greenDAO's AbstractDao. Each
 * Properties entry's ordinal is a column position. bindValues writes fields to statement
 * parameters at ordinal + 1, and both readEntity methods read cursor columns at offset + ordinal,
 * so the three must stay in step with createTable. After an insert, the library hands back the row
 * id, and updateKeyAfterInsert stores it as the entity's id.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "radios".
*/
public class RadioDao extends AbstractDao<Radio, Long> {

    /**
     * Must match the table name written literally into the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "radios";

    /**
     * Properties of entity Radio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position used by readEntity and bindValues; Id is the
         * primary key, stored in the "_id" column.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property DisplayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property IconUUID = new Property(2, String.class, "iconUUID", false, "ICON_UUID");
        /**
         * Boxed Double maps to a nullable REAL column; readEntity turns SQL NULL back into null.
         */
        public final static Property Lat = new Property(3, Double.class, "lat", false, "LAT");
        public final static Property Lng = new Property(4, Double.class, "lng", false, "LNG");
        /**
         * Validity is a primitive int, so it is always bound and its column is NOT NULL.
         */
        public final static Property Validity = new Property(5, int.class, "validity", false, "VALIDITY");
        /**
         * Booleans are stored as INTEGER 0 or 1.
         */
        public final static Property Online = new Property(6, boolean.class, "online", false, "ONLINE");
        public final static Property GpsEnabled = new Property(7, boolean.class, "gpsEnabled", false, "GPS_ENABLED");
        public final static Property Alarm = new Property(8, boolean.class, "alarm", false, "ALARM");
        public final static Property Searcher = new Property(9, String.class, "searcher", false, "SEARCHER");
    }


    public RadioDao(DaoConfig config) {
        super(config);
    }
    
    public RadioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "radios", so a
        // second call does nothing; with false, SQLite throws if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The NOT NULL columns are exactly the fields that bindValues binds without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"radios\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"DISPLAY_NAME\" TEXT NOT NULL ," + // 1: displayName
                "\"ICON_UUID\" TEXT," + // 2: iconUUID
                "\"LAT\" REAL," + // 3: lat
                "\"LNG\" REAL," + // 4: lng
                "\"VALIDITY\" INTEGER NOT NULL ," + // 5: validity
                "\"ONLINE\" INTEGER NOT NULL ," + // 6: online
                "\"GPS_ENABLED\" INTEGER NOT NULL ," + // 7: gpsEnabled
                "\"ALARM\" INTEGER NOT NULL ," + // 8: alarm
                "\"SEARCHER\" TEXT);"); // 9: searcher
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Radio entity) {
        // Clearing leaves every parameter NULL, so a field skipped by the null checks below is
        // stored as NULL, not as a value from an earlier binding.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
        // Bound without a check: Android's bindString throws on null, and the column is NOT NULL.
        stmt.bindString(2, entity.getDisplayName());
 
        String iconUUID = entity.getIconUUID();
        if (iconUUID != null) {
            stmt.bindString(3, iconUUID);
        }
 
        Double lat = entity.getLat();
        if (lat != null) {
            stmt.bindDouble(4, lat);
        }
 
        Double lng = entity.getLng();
        if (lng != null) {
            stmt.bindDouble(5, lng);
        }
        stmt.bindLong(6, entity.getValidity());
        // true becomes 1 and false 0; readEntity reverses this with != 0, so any nonzero stored
        // value reads back as true.
        stmt.bindLong(7, entity.getOnline() ? 1L: 0L);
        stmt.bindLong(8, entity.getGpsEnabled() ? 1L: 0L);
        stmt.bindLong(9, entity.getAlarm() ? 1L: 0L);
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(10, searcher);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column, so it sits at offset + 0.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Radio readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; with offset 3,
        // displayName is read from column 4 and searcher from column 12.
        Radio entity = new Radio( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // displayName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // iconUUID
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // lat
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // lng
            cursor.getInt(offset + 5), // validity
            cursor.getShort(offset + 6) != 0, // online
            cursor.getShort(offset + 7) != 0, // gpsEnabled
            cursor.getShort(offset + 8) != 0, // alarm
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // searcher
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Radio entity, int offset) {
        // Refreshes an existing instance in place, using the same column layout as the constructor
        // path above.
        entity.setId(cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.getString(offset + 1));
        entity.setIconUUID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLat(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLng(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setValidity(cursor.getInt(offset + 5));
        entity.setOnline(cursor.getShort(offset + 6) != 0);
        entity.setGpsEnabled(cursor.getShort(offset + 7) != 0);
        entity.setAlarm(cursor.getShort(offset + 8) != 0);
        entity.setSearcher(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Radio entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, it is SQLite's rowid, so the row id returned by the
        // insert is the new id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Radio entity) {
        // A null entity has no key, so null is returned instead of dereferencing it.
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
