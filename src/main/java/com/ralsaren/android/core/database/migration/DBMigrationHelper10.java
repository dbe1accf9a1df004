package com.ralsaren.android.core.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.ralsaren.android.core.database.SubscriberConfigDao;

import org.slf4j.LoggerFactory;

/**
 * Upgrades schema 10 to 11: text messages are kept per login. text_messages gains SUBSCRIBER_ID
 * and the SubscriberConfig table is added. The texts kept from before belong to the subscriber
 * config with id 1, the first one created after the upgrade.
 */
public class DBMigrationHelper10 extends AbstractMigratorHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        LoggerFactory.getLogger(getClass()).debug("");
        // Adding a NOT NULL column to a table that already has rows needs a default. DEFAULT 1
        // files every existing text under subscriber config 1.
        db.execSQL("ALTER TABLE 'text_messages' ADD COLUMN 'SUBSCRIBER_ID' INTEGER NOT NULL DEFAULT 1;");
        // Passing true keeps the upgrade from failing if the table already exists.
        SubscriberConfigDao.createTable(db, true);
    }
}
