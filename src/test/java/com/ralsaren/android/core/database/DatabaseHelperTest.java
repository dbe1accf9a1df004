/*
 * Checks DatabaseHelper against the application context, with the singletons cleared before each
 * test so the helper is built anew. It covers roster searches, text messages kept apart by login
 * and date, jobs replaced by tag, and location rows kept once per sentence. It also builds a
 * version 9 database by hand and checks that opening it upgrades the rows and leaves version 11.
 * The login helper both saves the login in Preferences and stores a SubscriberConfig row, whose id
 * the message helper then records.
 */
package com.ralsaren.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsaren.android.TestSupport;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.JobStatus;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Without the reset, DatabaseHelper.get and Preferences would keep the objects made for an
        // earlier test's application.
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
    }

    private void login(String login) {
        // Makes this login the current one, which the message queries filter by, and stores its
        // SubscriberConfig row.
        Preferences.saveLoginPassword(mContext, "127.0.0.1", 5060, login, "secret", "1");
        DatabaseHelper.get(mContext).insertOrReplace(new SubscriberConfig(null, login, 0, "", 0, 0));
    }

    private static TextMessage text(long radioId, String text, long date, boolean read, long subscriberId) {
        // The radio id is used for both sender and receiver, and subscriberId ties the message to
        // one login's config row.
        return new TextMessage(null, radioId, null, Subscriber.TYPE_RADIO, null, null, radioId, null,
                Subscriber.TYPE_RADIO, null, text, new Date(date), read, 0, null, null, null, subscriberId);
    }

    @Test
    public void rosterIsSearchedByNameAndIdAndRenamesItsDialogs() {
        DatabaseHelper db = DatabaseHelper.get(mContext);
        login("user");
        // The message is stored before radio 72 exists, yet the last assertion expects its dialog
        // name to come from the radio row added afterwards.
        db.insertOrReplace(text(72, "hello", 1000, true, db.getSubscriberConfigBySubscriberId("user").getId()));
        db.insertOrReplace(new Radio(72, "John Doe", null, 59.9, 30.2, 1, true, true, false, null));
        db.insertOrReplace(new Radio(513, "Android #1", null, null, null, 0, false, true, false, null));
        db.insertOrReplace(new Group(null, 5, "Cleaners", false, "00000000-0000-0000-0000-000000000001", "System 1", null));
        db.insertOrReplace(new Dispatcher(7, "Operator", null));

        // The search ignores case, since "john" finds the radio named with a capital J.
        assertEquals(72, db.getRadioList("john").get(0).getId());
        // "#513" does not occur in radio 513's name, so the match is on its id.
        assertEquals(513, db.getRadioList("#513").get(0).getId());
        // An empty query lists every radio, without the group or the dispatcher.
        assertEquals(2, db.getRadioList("").size());
        // Only radio 72 has coordinates; radio 513 stores nulls.
        assertEquals(1, db.getRadioListWithGps(null).size());
        // Groups are also found by their system name, again ignoring case.
        assertEquals("Cleaners", db.getGroupList("system 1").get(0).getName());
        assertEquals(0, db.getGroupList("100%").size());
        assertEquals(7, db.getDispatcherList("oper").get(0).getId());
        // The lowest and highest of the radio ids 72 and 513.
        assertEquals(Long.valueOf(72), db.getRadioMinId());
        assertEquals(Long.valueOf(513), db.getRadioMaxId());
        assertEquals("John Doe", db.getTextMessageList(new Subscriber(72, Subscriber.TYPE_RADIO, null, null)).get(0).getDialogName());
    }

    @Test
    public void textMessagesOfADialogBelongToTheLoginAndCarryTheirAttachments() {
        DatabaseHelper db = DatabaseHelper.get(mContext);
        login("other");
        long other = db.getSubscriberConfigBySubscriberId("other").getId();
        login("user");
        long user = db.getSubscriberConfigBySubscriberId("user").getId();
        // insertOrReplace returns the new row's id, which ties the attachment below to this
        // message.
        long second = db.insertOrReplace(text(72, "second", 2000, false, user));
        db.insertOrReplace(text(72, "first", 1000, true, user));
        db.insertOrReplace(text(72, "not mine", 1500, false, other));
        db.insertOrReplace(text(513, "elsewhere", 1500, false, user));
        db.insertOrReplace(new Attachment(null, "a1", "photo.jpg", false, true, "/tmp/photo.jpg", (short) 0, false, true, second));

        List<TextMessage> dialog = db.getTextMessageList(new Subscriber(72, Subscriber.TYPE_RADIO, null, null));
        // Only the two user messages with radio 72 belong here; "not mine" has the other login and
        // "elsewhere" another radio.
        assertEquals(2, dialog.size());
        // The list runs by date, so "first" (1000) comes before "second" (2000).
        assertEquals("first", dialog.get(0).getText());
        assertEquals("photo.jpg", dialog.get(1).getAttachmentList().get(0).getAttachName());
        // A message without attachments gets an empty list, not null.
        assertEquals(0, dialog.get(0).getAttachmentList().size());
        // The current login's unread messages are "second" and "elsewhere"; "first" is read and
        // "not mine" belongs to the other login.
        assertEquals(2, db.getUnreadMessages().size());
        // One header per dialog of the current login: radio 72 and radio 513.
        assertEquals(2, db.getTextMessageHeaders(null).size());
        assertEquals("second", db.getTextMessageByAttachment(db.getAttachmentByAttachId("a1")).getText());
        assertEquals(1, db.getPendingAttachmentList().size());
    }

    @Test
    public void jobsAreListedByStatusAndReplacedByTag() {
        DatabaseHelper db = DatabaseHelper.get(mContext);
        db.insertOrReplace(new Job(null, "T1", JobStatus.assigned.name(), "Clean hall", 0, new Date(), null, false, null));
        db.insertOrReplace(new Job(null, "T2", JobStatus.completed.name(), "Fix door", 0, new Date(), null, true, null));
        // Same tag as the first job, so it replaces that row rather than adding one; the count of
        // 2 below confirms this.
        db.insertOrReplace(new Job(null, "T1", JobStatus.accepted.name(), "Clean hall B", 0, new Date(), null, false, null));

        List<Job> active = db.getJobList(JobStatus.ACTIVE);
        assertEquals(1, active.size());
        assertEquals("Clean hall B", active.get(0).getText());
        assertEquals("T2", db.getJobList(JobStatus.LOG).get(0).getTag());
        assertEquals(2, db.getJobList().size());
        // Of the two stored jobs, only one is counted unread.
        assertEquals(1, db.getUnreadJobs().size());
        String[] names = {"Accepted", "Assigned", "Cancelled", "Completed", "In progress", "Unassigned", "Rejected"};
        assertEquals("T1", db.getJobList(names, "hall", JobStatus.ACTIVE).get(0).getTag());
        // "complete" is not in the text "Fix door", so the match comes through the status name
        // "Completed" in the names array.
        assertEquals("T2", db.getJobList(names, "complete", JobStatus.LOG).get(0).getTag());

        db.insertOrReplace(new JobCommand(null, "3062", JobStatus.completed.name()));
        assertEquals("3062", db.getFirstCommandByStatus(JobStatus.completed).getCommand());
        // A status without a stored command gives null.
        assertNull(db.getFirstCommandByStatus(JobStatus.rejected));
    }

    @Test
    public void locationRowsComeInOrderAndOncePerSentence() {
        DatabaseHelper db = DatabaseHelper.get(mContext);
        // Four rows are inserted, with "$GP1" twice.
        for (String nmea : new String[] {"$GP1", "$GP2", "$GP3", "$GP1"})
            db.insertOrReplace(new LocationData(null, new Date(), 59.9, 30.2, 10, 0, 1, nmea));
        List<LocationData> head = db.getLocationDataList(2);
        // The second "$GP1" replaced the first, so the oldest rows are now "$GP2" and "$GP3", with
        // "$GP1" behind them.
        assertEquals("$GP2", head.get(0).getNmea());
        assertEquals("$GP3", head.get(1).getNmea());
        db.deleteLocationDataByNmea("$GP2");
        // Three rows were stored, so deleting "$GP2" leaves two.
        assertEquals(2, db.getLocationDataList(10).size());
    }

    @Test
    public void aVersion9DatabaseIsUpgradedWithItsRows() {
        // The old schema is built under the file name the helper opens, and closed before the
        // helper opens it.
        SQLiteDatabase old = mContext.openOrCreateDatabase("ralsaren-db", 0, null);
        RadioDao.createTable(old, false);
        DispatcherDao.createTable(old, false);
        old.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, GROUP_ID INTEGER, NAME TEXT, SYSTEM_ID TEXT, SYSTEM_NAME TEXT, SEARCHER TEXT)");
        old.execSQL("CREATE TABLE radio_messages (_id INTEGER PRIMARY KEY, FROM_ID INTEGER, TO_ID INTEGER, TEXT TEXT, DATE INTEGER, READ INTEGER, SEND_STATUS INTEGER, ERROR_MESSAGE TEXT, REQUEST_ID INTEGER, SEARCHER TEXT)");
        old.execSQL("CREATE TABLE dispatcher_messages (_id INTEGER PRIMARY KEY, DISPATCHER_ID INTEGER, INCOMING INTEGER, TEXT TEXT, DATE INTEGER, READ INTEGER, SEND_STATUS INTEGER, ERROR_MESSAGE TEXT, REQUEST_ID INTEGER, SEARCHER TEXT)");
        old.execSQL("CREATE TABLE group_messages (_id INTEGER PRIMARY KEY, GROUP_ID INTEGER, SYSTEM_ID TEXT, FROM_ID INTEGER, FROM_TYPE INTEGER, TEXT TEXT, DATE INTEGER, READ INTEGER, SEND_STATUS INTEGER, ERROR_MESSAGE TEXT, REQUEST_ID INTEGER, SEARCHER TEXT)");
        old.execSQL("CREATE TABLE location_data (_id INTEGER PRIMARY KEY, DATE INTEGER, LATITUDE REAL, LONGITUDE REAL, ALTITUDE REAL, SPEED REAL, NMEA TEXT)");
        old.execSQL("INSERT INTO radios VALUES (72, 'John Doe', NULL, NULL, NULL, 0, 1, 1, 0, 'john doe')");
        old.execSQL("INSERT INTO dispatchers VALUES (7, 'Operator', 'operator')");
        old.execSQL("INSERT INTO groups VALUES (1, 5, 'Intercom', '23AF51C6-540D-4219-B7B7-1106A5040EE1', 'Intercom', NULL)");
        // TO_ID is written as Integer.MIN_VALUE; after the upgrade this row is expected in radio
        // 72's dialog, with the radio's name as sender.
        old.execSQL("INSERT INTO radio_messages VALUES (1, 72, " + Integer.MIN_VALUE + ", 'to me', 1000, 0, NULL, NULL, NULL, NULL)");
        // INCOMING 0 is expected to become a message sent from the local side (TYPE_LOCAL below).
        old.execSQL("INSERT INTO dispatcher_messages VALUES (1, 7, 0, 'to operator', 2000, 1, 3, NULL, NULL, NULL)");
        old.execSQL("INSERT INTO group_messages VALUES (1, 5, '23AF51C6-540D-4219-B7B7-1106A5040EE1', 72, 1, 'to group', 3000, 1, 3, NULL, NULL, NULL)");
        // Two rows share "$GP1", and the upgrade is expected to keep two of the three rows.
        old.execSQL("INSERT INTO location_data VALUES (1, 1000, 59.9, 30.2, 10, 0, '$GP1')");
        old.execSQL("INSERT INTO location_data VALUES (2, 2000, 59.9, 30.2, 10, 0, '$GP1')");
        old.execSQL("INSERT INTO location_data VALUES (3, 3000, 59.9, 30.3, 10, 0, '$GP2')");
        // Version 9 makes the helper run its upgrade steps from there when it opens the file.
        old.setVersion(9);
        old.close();

        // The first access through DatabaseHelper.get opens the old file and upgrades it; the
        // login's config row is the first one, with id 1.
        login("user");
        DatabaseHelper db = DatabaseHelper.get(mContext);
        assertEquals(1L, (long) db.getSubscriberConfigBySubscriberId("user").getId());
        TextMessage toMe = db.getTextMessageList(new Subscriber(72, Subscriber.TYPE_RADIO, null, null)).get(0);
        assertEquals("John Doe", toMe.getSenderName());
        assertEquals("to operator", db.getTextMessageList(new Subscriber(7, Subscriber.TYPE_DISPATCHER, null, null)).get(0).getText());
        assertEquals(Subscriber.TYPE_LOCAL, db.getTextMessageList(new Subscriber(7, Subscriber.TYPE_DISPATCHER, null, null)).get(0).getSenderType());
        assertEquals("to group", db.getTextMessageList(new Subscriber(5, Subscriber.TYPE_GROUP, "23AF51C6-540D-4219-B7B7-1106A5040EE1", null)).get(0).getText());
        // The migrated group is expected to be marked as a dispatch group.
        assertEquals(true, db.getGroup(5, "23AF51C6-540D-4219-B7B7-1106A5040EE1").getDispatchGroup());
        assertEquals(2, db.getLocationDataList(10).size());
        assertEquals("John Doe", db.getRadio(72).getDisplayName());
        // The version is read straight from SQLite, apart from the helper.
        Cursor c = mContext.openOrCreateDatabase("ralsaren-db", 0, null).rawQuery("PRAGMA user_version", null);
        c.moveToFirst();
        assertEquals(11, c.getInt(0));
        c.close();
    }
}
