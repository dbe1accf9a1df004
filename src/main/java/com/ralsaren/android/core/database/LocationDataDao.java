/*
 * Maps LocationData objects to the location_data table for the greenDAO AbstractDao base class, in
 * the column order fixed by the Properties ordinals. Every column except _id is NOT NULL, so id is
 * the only value checked for null on write or read. The date is kept as epoch milliseconds. NMEA
 * carries a UNIQUE constraint, so the same sentence can be stored only once. After an insert,
 * updateKeyAfterInsert copies the row id into the entity.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "location_data".
*/
public class LocationDataDao extends AbstractDao<LocationData, Long> {

    /**
     * The same name is also written out in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "location_data";

    /**
     * Properties of entity LocationData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, java.util.Date.class, "date", false, "DATE");
        public final static Property Latitude = new Property(2, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(3, double.class, "longitude", false, "LONGITUDE");
        public final static Property Altitude = new Property(4, double.class, "altitude", false, "ALTITUDE");
        public final static Property Speed = new Property(5, double.class, "speed", false, "SPEED");
        public final static Property Status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property Nmea = new Property(7, String.class, "nmea", false, "NMEA");
    }


    public LocationDataDao(DaoConfig config) {
        super(config);
    }
    
    public LocationDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id has no AUTOINCREMENT, so SQLite assigns one more than the current largest id and may
        // hand out again the id of a deleted highest row. Inserting a second row with an NMEA
        // already present fails the UNIQUE constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"location_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATE\" INTEGER NOT NULL ," + // 1: date
                "\"LATITUDE\" REAL NOT NULL ," + // 2: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 3: longitude
                "\"ALTITUDE\" REAL NOT NULL ," + // 4: altitude
                "\"SPEED\" REAL NOT NULL ," + // 5: speed
                "\"STATUS\" INTEGER NOT NULL ," + // 6: status
                "\"NMEA\" TEXT UNIQUE NOT NULL );"); // 7: nmea
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"location_data\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LocationData entity) {
        // The statement is reused, so clearing it lets a null id reach SQLite as NULL and get a
        // fresh id, instead of keeping the previous entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getDate() is dereferenced with no check, so a null date throws NullPointerException
        // before anything is written. Otherwise the value is stored as milliseconds, so getTime()
        // 1500 is written as 1500.
        stmt.bindLong(2, entity.getDate().getTime());
        stmt.bindDouble(3, entity.getLatitude());
        stmt.bindDouble(4, entity.getLongitude());
        stmt.bindDouble(5, entity.getAltitude());
        stmt.bindDouble(6, entity.getSpeed());
        // The int status is widened to long for the INTEGER column.
        stmt.bindLong(7, entity.getStatus());
        // nmea is bound without a null check, matching its NOT NULL column.
        stmt.bindString(8, entity.getNmea());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first cursor column of this entity, so with offset 2 the key is read from
        // column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LocationData readEntity(Cursor cursor, int offset) {
        LocationData entity = new LocationData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            new java.util.Date(cursor.getLong(offset + 1)), // date
            cursor.getDouble(offset + 2), // latitude
            cursor.getDouble(offset + 3), // longitude
            cursor.getDouble(offset + 4), // altitude
            cursor.getDouble(offset + 5), // speed
            cursor.getInt(offset + 6), // status
            cursor.getString(offset + 7) // nmea
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LocationData entity, int offset) {
        // Refills an existing entity in place using the same mapping as the constructor-based
        // readEntity above, so the two must be changed together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(new java.util.Date(cursor.getLong(offset + 1)));
        entity.setLatitude(cursor.getDouble(offset + 2));
        entity.setLongitude(cursor.getDouble(offset + 3));
        entity.setAltitude(cursor.getDouble(offset + 4));
        entity.setSpeed(cursor.getDouble(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setNmea(cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LocationData entity, long rowId) {
        // Stores the new row id in the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LocationData entity) {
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
