/*
 * Runs the schema migrations when the database is opened with a newer schema version. It steps one
 * version at a time from oldVersion to newVersion, loads a helper class by name for each step and
 * applies it to the same database.
 */
package com.ralsaren.android.core.database.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralsaren.android.core.database.DaoMaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeHelper extends DaoMaster.OpenHelper {

    public UpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LoggerFactory.getLogger(getClass()).debug("oldVersion=" + oldVersion + " newVersion=" + newVersion);

        // Each step i -> i + 1 is handled by a class named DBMigrationHelper<i>
        for (int i = oldVersion; i < newVersion; ++i) {
            try {
                // The class name is built from the step's starting version: going from version 8
                // to 10 runs DBMigrationHelper8 and then DBMigrationHelper9, in that order.
                AbstractMigratorHelper helper = (AbstractMigratorHelper) Class.forName("com.ralsaren.android.core.database.migration.DBMigrationHelper" + i).newInstance();
                if (helper != null) {
                    helper.onUpgrade(db);
                }
            } catch (ClassNotFoundException | ClassCastException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
                Logger l = LoggerFactory.getLogger(getClass());
                l.error("Could not migrate from schema from schema: " + i + " to " + (i + 1));
                // The first step whose helper cannot be loaded or created stops the loop, so later
                // steps are skipped. The error is logged rather than thrown.
                break;
            }
        }
    }
}
