/*
 * Sets up the whole schema at version 11. It creates or drops every table through the DAOs' static
 * methods, and it registers each DAO class so that sessions can be built with one config per DAO.
 * The helpers tie this to Android's SQLiteOpenHelper lifecycle by creating all tables on first
 * open, and DevOpenHelper answers any version change by dropping and recreating everything. Each
 * DaoSession from newSession shares the master's database and config map.
 */
package com.ralsaren.android.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 11): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so raising it makes Android call onUpgrade on existing
     * databases.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DispatcherDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        RadioDao.createTable(db, ifNotExists);
        JobDao.createTable(db, ifNotExists);
        JobCommandDao.createTable(db, ifNotExists);
        LocationDataDao.createTable(db, ifNotExists);
        TextMessageDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        SubscriberConfigDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        DispatcherDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        RadioDao.dropTable(db, ifExists);
        JobDao.dropTable(db, ifExists);
        JobCommandDao.dropTable(db, ifExists);
        LocationDataDao.dropTable(db, ifExists);
        TextMessageDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        SubscriberConfigDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade abstract, so each concrete helper must decide how to bring an older
     * database to the current version.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because a new database has no tables yet, so no IF NOT EXISTS guard is
            // needed.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every stored row is lost. Passing ifExists true avoids a failure when a table is
            // missing from the old version, and onCreate then rebuilds every table at the new
            // version.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // A DAO class left out here has no config in daoConfigMap, so DaoSession's constructor
        // would fail when it looks that class up.
        registerDaoClass(DispatcherDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(RadioDao.class);
        registerDaoClass(JobDao.class);
        registerDaoClass(JobCommandDao.class);
        registerDaoClass(LocationDataDao.class);
        registerDaoClass(TextMessageDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(SubscriberConfigDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses Session scope: within one session, loading the same row twice returns the same
        // cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
