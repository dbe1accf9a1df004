/*
 * Upgrades the schema one step by merging the radio, dispatcher and group message tables into a
 * single text_messages table. The dialog and sender columns are derived with CASE expressions and
 * name lookups in radios, dispatchers and groups. The code then rebuilds groups with a
 * DISPATCH_GROUP flag and location_data with a STATUS column and a unique NMEA column, and finally
 * creates the attachment table. Each old table is dropped right after its rows are copied. The
 * groups rebuild has to come after the group message copy, because that copy's subqueries read
 * groups.
 */
package com.ralsaren.android.core.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.ralsaren.android.core.database.AttachmentDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBMigrationHelper9 extends AbstractMigratorHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Logger l = LoggerFactory.getLogger(getClass());
        l.debug("");

        //text_messages table

        String sql = "CREATE TABLE 'text_messages' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'DIALOG_ID' INTEGER NOT NULL ," +
                "'DIALOG_NAME' TEXT," +
                "'DIALOG_TYPE' INTEGER NOT NULL ," +
                "'DIALOG_SYSTEM_ID' TEXT," +
                "'DIALOG_SYSTEM_NAME' TEXT," +
                "'SENDER_ID' INTEGER," +
                "'SENDER_NAME' TEXT," +
                "'SENDER_TYPE' INTEGER NOT NULL ," +
                "'SUBJECT' TEXT," +
                "'TEXT' TEXT," +
                "'DATE' INTEGER," +
                "'READ' INTEGER NOT NULL ," +
                "'SEND_STATUS' INTEGER NOT NULL," +
                "'ERROR_MESSAGE' TEXT," +
                "'REQUEST_ID' INTEGER UNIQUE ," +
                "'SEARCHER' TEXT);";
        // The inserts below pass NULL for _id, so AUTOINCREMENT gives every message a new id:
        // radio messages first, then dispatcher, then group messages. REQUEST_ID is UNIQUE, so a
        // non-null request_id repeated across the three source tables makes its INSERT ... SELECT
        // fail with a constraint error.
        db.execSQL(sql);

        // These codes are written into dialog_type and sender_type, and are concatenated into the
        // SQL as literals; user_id_you, for example, becomes -2147483648. The CASE expressions
        // treat that value in from_id or to_id as the local user, and 0 as an unknown sender.
        int subscriberType_group = 0;
        int subscriberType_radio = 1;
        int subscriberType_disp = 2;
        int subscriberType_unknown = 3;
        int subscriberType_local = 4;
        int user_id_you = Integer.MIN_VALUE;
        int user_id_unknown = 0;

        //-----------------------
        //move radio_messages into text_messages
        //-----------------------
        sql = "INSERT INTO 'text_messages'\n" +
                "(\n" +
                "    _id,\n" +
                "    dialog_id,\n" +
                "    dialog_name,\n" +
                "    dialog_type,\n" +
                "    dialog_system_id,\n" +
                "    dialog_system_name,\n" +
                "    sender_id,\n" +
                "    sender_name,\n" +
                "    sender_type,\n" +
                "    subject,\n" +
                "    text,\n" +
                "    date,\n" +
                "    read,\n" +
                "    send_status,\n" +
                "    error_message,\n" +
                "    request_id,\n" +
                "    searcher\n" +
                ")\n" +
                "SELECT\n" +
                "    null,\n" +
                "    CASE WHEN to_id = " + user_id_you + " THEN from_id ELSE to_id END,\n" +
                "    CASE WHEN to_id = " + user_id_you + " THEN (SELECT display_name FROM radios WHERE _id = from_id) ELSE (SELECT display_name FROM radios WHERE _id = to_id) END,\n" +
                "    CASE WHEN from_id = " + user_id_unknown + " THEN " + subscriberType_unknown + " ELSE " + subscriberType_radio + " END,\n" +
                "    null,\n" +
                "    null,\n" +
                "    CASE WHEN from_id = " + user_id_you + " THEN 0 ELSE from_id END,\n" +
                "    CASE WHEN from_id = " + user_id_you + " THEN null ELSE (SELECT display_name FROM radios WHERE _id = from_id) END,\n" +
                "    CASE WHEN from_id = " + user_id_you + " THEN " + subscriberType_local + " ELSE (CASE WHEN from_id = " + user_id_unknown + " THEN " + subscriberType_unknown + " ELSE " + subscriberType_radio + " END) END,\n" +
                "    null,\n" +
                "    text,\n" +
                "    date,\n" +
                "    read,\n" +
                "    CASE WHEN send_status IS NULL THEN 0 ELSE send_status END,\n" +
                "    error_message,\n" +
                "    request_id,\n" +
                "    searcher\n" +
                "FROM 'radio_messages';";
        // Example for the radio message copy. A row with to_id = MIN_VALUE and from_id = 42 gets
        // dialog_id 42, the name of radio 42, dialog_type 1, sender_id 42 and sender_type 1. A row
        // with from_id = MIN_VALUE and to_id = 7 gets dialog_id 7, dialog_type 1, sender_id 0, a
        // NULL sender_name and sender_type 4. A from_id of 0 gives type 3 in both columns. A name
        // lookup with no matching radio yields NULL. A NULL send_status becomes 0 because
        // SEND_STATUS is NOT NULL.
        db.execSQL(sql);

        // Safe to drop here because none of the later statements read this table.
        sql = "DROP TABLE 'radio_messages';";
        db.execSQL(sql);


        //-----------------------
        //move dispatcher_messages into text_messages
        //-----------------------
        sql = "INSERT INTO 'text_messages'\n" +
                "(\n" +
                "    _id,\n" +
                "    dialog_id,\n" +
                "    dialog_name,\n" +
                "    dialog_type,\n" +
                "    dialog_system_id,\n" +
                "    dialog_system_name,\n" +
                "    sender_id,\n" +
                "    sender_name,\n" +
                "    sender_type,\n" +
                "    subject,\n" +
                "    text,\n" +
                "    date,\n" +
                "    read,\n" +
                "    send_status,\n" +
                "    error_message,\n" +
                "    request_id,\n" +
                "    searcher\n" +
                ")\n" +
                "SELECT\n" +
                "    null,\n" +
                "    dispatcher_id,\n" +
                "    (SELECT display_name FROM dispatchers WHERE _id = dispatcher_id),\n" +
                "    " + subscriberType_disp + ",\n" +
                "    null,\n" +
                "    null,\n" +
                "    CASE WHEN incoming = 1 THEN dispatcher_id ELSE 0 END,\n" +
                "    CASE WHEN incoming = 1 THEN (SELECT display_name FROM dispatchers WHERE _id = dispatcher_id) ELSE null END,\n" +
                "    CASE WHEN incoming = 1 THEN " + subscriberType_disp + " ELSE " + subscriberType_local + " END,\n" +
                "    null,\n" +
                "    text,\n" +
                "    date,\n" +
                "    read,\n" +
                "    CASE WHEN send_status IS NULL THEN 0 ELSE send_status END,\n" +
                "    error_message,\n" +
                "    request_id,\n" +
                "    searcher\n" +
                "FROM 'dispatcher_messages';";
        // The dialog is always the dispatcher, with type 2. When incoming = 1, the sender is also
        // the dispatcher (its id, its name, type 2). Any other value, including 0 or NULL, is
        // treated as sent locally: sender_id 0, sender_name NULL, sender_type 4.
        db.execSQL(sql);

        sql = "DROP TABLE 'dispatcher_messages';";
        db.execSQL(sql);


        //-----------------------
        //move group_messages into text_messages
        //-----------------------
        sql = "INSERT INTO 'text_messages'\n" +
                "(\n" +
                "    _id,\n" +
                "    dialog_id,\n" +
                "    dialog_name,\n" +
                "    dialog_type,\n" +
                "    dialog_system_id,\n" +
                "    dialog_system_name,\n" +
                "    sender_id,\n" +
                "    sender_name,\n" +
                "    sender_type,\n" +
                "    subject,\n" +
                "    text,\n" +
                "    date,\n" +
                "    read,\n" +
                "    send_status,\n" +
                "    error_message,\n" +
                "    request_id,\n" +
                "    searcher\n" +
                ")\n" +
                "SELECT\n" +
                "    null,\n" +
                "    group_id,\n" +
                "    (SELECT g.name FROM groups AS g WHERE g.group_id = m.group_id AND g.system_id = m.system_id),\n" +
                "    " + subscriberType_group + ",\n" +
                "    system_id,\n" +
                "    (SELECT g.system_name FROM groups AS g WHERE g.group_id = m.group_id AND g.system_id = m.system_id),\n" +
                "    from_id,\n" +
                "    CASE WHEN from_type = 1 THEN (CASE WHEN from_id = " + user_id_you + " THEN null ELSE (SELECT display_name FROM radios WHERE _id = from_id) END) ELSE (SELECT display_name FROM dispatchers WHERE _id = from_id) END,\n" +
                "    CASE WHEN from_type = 1 THEN (CASE WHEN from_id = " + user_id_you + " THEN " + subscriberType_local + " ELSE " + subscriberType_radio + " END) ELSE " + subscriberType_disp + " END,\n" +
                "    null,\n" +
                "    text,\n" +
                "    date,\n" +
                "    read,\n" +
                "    CASE WHEN send_status IS NULL THEN 0 ELSE send_status END,\n" +
                "    error_message,\n" +
                "    request_id,\n" +
                "    searcher\n" +
                "FROM 'group_messages' AS m;";
        // The group name and system name come from the groups row matching both group_id and
        // system_id, and system_id also fills dialog_system_id. When from_type = 1, the sender is
        // a radio: it gets the radio's name and type 1, or a NULL name and type 4 if from_id is
        // MIN_VALUE. Any other from_type is looked up in dispatchers and gets type 2. sender_id
        // keeps from_id unchanged, MIN_VALUE included.
        db.execSQL(sql);

        sql = "DROP TABLE 'group_messages';";
        db.execSQL(sql);


        //-----------------------
        //change groups table
        //-----------------------
        //add 'DISPATCH_GROUP'

        String group_system_id_intercom = "23AF51C6-540D-4219-B7B7-1106A5040EE1";

        // SQLite's ALTER TABLE ADD COLUMN cannot add a NOT NULL column without a default. So
        // groups is rebuilt: a new table is created, the rows are copied, the old table is dropped
        // and the new one is renamed.
        sql = "CREATE TABLE 'new_groups' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'GROUP_ID' INTEGER NOT NULL ," +
                "'NAME' TEXT NOT NULL ," +
                "'DISPATCH_GROUP' INTEGER NOT NULL ," +
                "'SYSTEM_ID' TEXT NOT NULL ," +
                "'SYSTEM_NAME' TEXT," +
                "'SEARCHER' TEXT);";
        db.execSQL(sql);

        sql = "INSERT INTO 'new_groups'\n" +
                "(\n" +
                "    _id,\n" +
                "    group_id,\n" +
                "    name,\n" +
                "    dispatch_group,\n" +
                "    system_id,\n" +
                "    system_name,\n" +
                "    searcher\n" +
                ")\n" +
                "SELECT\n" +
                "    _id,\n" +
                "    group_id,\n" +
                "    name,\n" +
                "    CASE WHEN system_id = '" + group_system_id_intercom + "' THEN 1 ELSE 0 END,\n" +
                "    system_id,\n" +
                "    system_name,\n" +
                "    searcher\n" +
                "FROM 'groups';";
        // _id is copied, so group row ids are kept. DISPATCH_GROUP is 1 only for rows whose
        // system_id equals the constant, and 0 otherwise. NAME and SYSTEM_ID are now NOT NULL, so
        // an old row with NULL in either makes this copy fail.
        db.execSQL(sql);

        sql = "DROP TABLE 'groups';";
        db.execSQL(sql);

        // The rename can only run after the drop has freed the name "groups".
        sql = "ALTER TABLE 'new_groups' RENAME TO 'groups';";
        db.execSQL(sql);


        //-----------------------
        //change 'location_data' table
        //-----------------------
        sql = "CREATE TABLE 'new_location_data' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'DATE' INTEGER NOT NULL ," +
                "'LATITUDE' REAL NOT NULL ," +
                "'LONGITUDE' REAL NOT NULL ," +
                "'ALTITUDE' REAL NOT NULL ," +
                "'SPEED' REAL NOT NULL ," +
                "'STATUS' INTEGER NOT NULL ," +
                "'NMEA' TEXT NOT NULL UNIQUE );";
        // A UNIQUE constraint cannot be added to an existing column with ALTER TABLE, so
        // location_data is rebuilt the same way as groups.
        db.execSQL(sql);

        sql = "INSERT INTO 'new_location_data'\n" +
                "(\n" +
                "    _id,\n" +
                "    date,\n" +
                "    latitude,\n" +
                "    longitude,\n" +
                "    altitude,\n" +
                "    speed,\n" +
                "    status,\n" +
                "    nmea\n" +
                ")\n" +
                "SELECT\n" +
                "    _id,\n" +
                "    date,\n" +
                "    latitude,\n" +
                "    longitude,\n" +
                "    altitude,\n" +
                "    speed,\n" +
                "    0,\n" +
                "    nmea\n" +
                "FROM 'location_data' GROUP BY nmea;";
        // STATUS is NOT NULL with no default, so the old rows get 0; rows repeating an NMEA
        // sentence are copied once, since NMEA is UNIQUE now.
        db.execSQL(sql);

        // Drop first, then rename, so the new table takes the old name once it is free.
        sql = "DROP TABLE 'location_data';";
        db.execSQL(sql);

        sql = "ALTER TABLE 'new_location_data' RENAME TO 'location_data';";
        db.execSQL(sql);

        //-----------------------

        AttachmentDao.createTable(db, false);
    }
}
