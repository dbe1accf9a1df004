/*
 * Base class for one schema upgrade step, which onUpgrade applies to the open database.
 */
package com.ralsaren.android.core.database.migration;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractMigratorHelper {
    public abstract void onUpgrade(SQLiteDatabase db);
}
