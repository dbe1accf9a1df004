/*
 * Keeps a single, process-wide greenDAO session over the SQLite file "notes-db", and wraps it in
 * typed reads, counts, inserts, updates and deletes for groups, radios, dispatchers, their
 * messages, jobs and job commands. get must be called first: the constructor opens a writable
 * database, creates any missing tables and caches one DAO per entity, and every other method goes
 * through those DAOs. Simple lookups use greenDAO's query builder. Conversation headers and text
 * searches pass raw WHERE fragments to queryRaw, with single quotes doubled first. Radios, groups
 * and dispatchers are updated by deleting the stored row and inserting again. Messages and jobs
 * are updated in place by key.
 */
package com.ralsaren.database.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralsaren.database.DaoMaster;
import com.ralsaren.database.DaoSession;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.DispatcherDao;
import com.ralsaren.database.DispatcherMessage;
import com.ralsaren.database.DispatcherMessageDao;
import com.ralsaren.database.Group;
import com.ralsaren.database.GroupDao;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.GroupMessageDao;
import com.ralsaren.database.Job;
import com.ralsaren.database.JobCommand;
import com.ralsaren.database.JobCommandDao;
import com.ralsaren.database.JobDao;
import com.ralsaren.database.Radio;
import com.ralsaren.database.RadioDao;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.RadioMessageDao;

import java.util.List;

public class DatabaseHelper {

    private static final String DATABASE_NAME = "notes-db";
    /**
     * Created on the first call to get and then returned to every caller for the life of the
     * process.
     */
    private static DatabaseHelper sDatabaseHelper;

    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private GroupDao groupDao;
    private RadioDao radioDao;
    private DispatcherDao dispatcherDao;
    private RadioMessageDao messageDao;
    private GroupMessageDao groupMessageDao;
    private DispatcherMessageDao dispatcherMessageDao;
    private JobDao jobDao;
    private JobCommandDao jobCommandDao;

    public static DatabaseHelper get(Context context) {
        if (sDatabaseHelper == null) {
            // Only the application context is kept, so the cached instance holds no reference to
            // the caller's Activity or Service.
            sDatabaseHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return sDatabaseHelper;
    }

    private DatabaseHelper(Context appContext) {
        // greenDAO's DevOpenHelper drops and recreates every table when the schema version rises,
        // so stored rows do not survive an upgrade.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, DATABASE_NAME, null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        // The true flag makes the statements CREATE TABLE IF NOT EXISTS, so tables already in the
        // file keep their rows and missing ones are added.
        DaoMaster.createAllTables(db, true);
        daoSession = daoMaster.newSession();
        groupDao = daoSession.getGroupDao();
        radioDao = daoSession.getRadioDao();
        dispatcherDao = daoSession.getDispatcherDao();
        messageDao = daoSession.getRadioMessageDao();
        groupMessageDao = daoSession.getGroupMessageDao();
        dispatcherMessageDao = daoSession.getDispatcherMessageDao();
        jobDao = daoSession.getJobDao();
        jobCommandDao = daoSession.getJobCommandDao();
    }

    public List<GroupMessage> getGroupMessageHeadersWithSearchContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Doubling each quote keeps the search text inside the SQL string literal: O'Neil
            // becomes O''Neil. A null content skips this step and is concatenated as the text
            // null.
            content = content.replaceAll("'", "''");
        }

        // greenDAO's queryRaw appends this fragment after its own SELECT over the table aliased T.
        // Content "fire" gives WHERE T.'text column' LIKE '%fire%', and an empty content gives
        // '%%', which matches every non-null text.
        String querySql = "WHERE T.'" + GroupMessageDao.Properties.Text.columnName + "'" + " LIKE '%" + content + "%'\n";
        // Drops messages whose group id has no row in the groups table.
        querySql += "AND T.'" + GroupMessageDao.Properties.GroupId.columnName + "'" + " IN (SELECT "
                + GroupDao.Properties.GroupId.columnName + " FROM groups)\n";
        // Groups by group id with no aggregate, so SQLite returns one row per group, taking the
        // other columns from one message of that group.
        querySql += " GROUP BY T.'" + GroupMessageDao.Properties.GroupId.columnName + "'";

        return groupMessageDao.queryRaw(querySql);
    }

    public List<GroupMessage> getGroupMessageHeaders() {
        String querySql = "WHERE T.'" + GroupMessageDao.Properties.GroupId.columnName + "'" + " IN (SELECT "
                + GroupDao.Properties.GroupId.columnName + " FROM groups)\n";
        // Same one-row-per-group result as the search variant, without the text filter.
        querySql += "GROUP BY " + GroupMessageDao.Properties.GroupId.columnName;

        return groupMessageDao.queryRaw(querySql);
    }

    public List<DispatcherMessage> getDispatcherMessageHeadersWithSearchContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            content = content.replaceAll("'", "''");
        }

        String querySql = "WHERE T.'" + DispatcherMessageDao.Properties.Text.columnName + "'" + " LIKE '%" + content + "%'\n";
        // Keeps only messages whose dispatcher id is the id of a stored dispatcher.
        querySql += "AND T.'" + DispatcherMessageDao.Properties.DispatcherId.columnName + "'" + " IN (SELECT "
                + DispatcherDao.Properties.Id.columnName + " FROM dispatchers)\n";
        querySql += " GROUP BY T.'" + DispatcherMessageDao.Properties.DispatcherId.columnName + "'";

        return dispatcherMessageDao.queryRaw(querySql);
    }

    public List<DispatcherMessage> getDispatcherMessageHeaders() {
        String querySql = "WHERE T.'" + DispatcherMessageDao.Properties.DispatcherId.columnName + "'" + " IN (SELECT "
                + DispatcherDao.Properties.Id.columnName + " FROM dispatchers)\n";
        querySql += "GROUP BY " + DispatcherMessageDao.Properties.DispatcherId.columnName;

        return dispatcherMessageDao.queryRaw(querySql);
    }


    public List<RadioMessage> getRadioMessageHeadersWithSearchContent(String content, long yourid) {
        if (!TextUtils.isEmpty(content)) {
            content = content.replaceAll("'", "''");
        }
        String fromIdName = RadioMessageDao.Properties.FromId.columnName;
        String toIdName = RadioMessageDao.Properties.ToId.columnName;
        String idName = RadioMessageDao.Properties.Id.columnName;
        String contentName = RadioMessageDao.Properties.Text.columnName;

        String querySql = "";
        // Plain concatenation: a message passes if its text matches and each end of it is either a
        // known radio or yourid.
        querySql += "WHERE T.'" + contentName + "'" + " LIKE '%" + content + "%'";
        querySql += "AND (T.'" + fromIdName + "'" + " IN (SELECT "
                + RadioDao.Properties.Id.columnName + " FROM radios)"
                + " OR T.'" + fromIdName + "' = '" + yourid + "')\n";
        querySql += "AND (T.'" + toIdName + "'" + " IN (SELECT "
                + RadioDao.Properties.Id.columnName + " FROM radios)"
                + " OR T.'" + toIdName + "' = '" + yourid + "')\n";
        // Keep only the newest matching message of each conversation
        querySql += "AND NOT EXISTS\n";
        // Correlated subquery: T is dropped when some message links the same pair of ids, in
        // either direction, and has a larger id. With A→B id 5 and B→A id 9, id 5 is dropped and
        // id 9 is the header. That later message must also match the search text.
        querySql += "    (SELECT * FROM radio_messages\n";
        querySql += "    WHERE " + contentName + " LIKE '%" + content + "%'";
        querySql += "    AND T.'" + fromIdName + "' IN (" + fromIdName + ", " + toIdName + ")" +
                " AND T.'" + toIdName + "' IN (" + fromIdName + ", " + toIdName + ")" +
                " AND T.'" + idName + "' < " + idName + ")";
        return messageDao.queryRaw(querySql);
    }

    public List<RadioMessage> getRadioMessageHeaders(long yourid) {
        String fromIdName = RadioMessageDao.Properties.FromId.columnName;
        String toIdName = RadioMessageDao.Properties.ToId.columnName;
        String idName = RadioMessageDao.Properties.Id.columnName;

        String querySql = "";
        querySql += "WHERE (T.'" + fromIdName + "'" + " IN (SELECT "
                + RadioDao.Properties.Id.columnName + " FROM radios)"
                + " OR T.'" + fromIdName + "' = '" + yourid + "')\n";
        querySql += "AND (T.'" + toIdName + "'" + " IN (SELECT "
                + RadioDao.Properties.Id.columnName + " FROM radios)"
                + " OR T.'" + toIdName + "' = '" + yourid + "')\n";
        // Keep only the newest message of each conversation
        querySql += "AND NOT EXISTS\n";
        querySql += "    (SELECT * FROM radio_messages\n";
        // Same pairwise newest-message filter as the search variant, without the text condition;
        // for each pair of ids, only the message with the highest id is kept.
        querySql += "    WHERE T.'" + fromIdName + "' IN (" + fromIdName + ", " + toIdName + ")" +
                " AND T.'" + toIdName + "' IN (" + fromIdName + ", " + toIdName + ")" +
                " AND T.'" + idName + "' < " + idName + ") ";
        return messageDao.queryRaw(querySql);
    }

    /**
     * Builds a status IN list and an OR of LIKE tests on tag and text. With no statuses, it
     * returns every job and ignores content.
     */
    public List<Job> getJobsOfStatusByText(String content, JobStatus... status) {
        if (!TextUtils.isEmpty(content)) {
            content = content.replaceAll("'", "''");
        }

        if (status != null && status.length > 0) {
            String querySql = "WHERE T.'" + JobDao.Properties.Status.columnName + "'"
                    + " IN (";
            for (int i = 0; i < status.length; i++) {
                // Statuses are compared by their enum name: accepted and assigned give IN
                // ('accepted', 'assigned'). The comma is skipped after the last entry.
                querySql += "'" + status[i].name() + "'";
                if (!(i == status.length - 1)) {
                    querySql += ", ";
                }
            }

            querySql += ") AND (T.'" + JobDao.Properties.Tag.
                    columnName + "'" + " LIKE '%" + content + "%'"
                    + " OR T.'" + JobDao.Properties.Text.columnName
                    + "'" + " LIKE '%" + content + "%');";

            return jobDao.queryRaw(querySql);
        } else {
            // Null or empty status varargs fall back to all jobs.
            return jobDao.loadAll();
        }
    }

    public List<Job> getJobsOfStatus(JobStatus... jobStatuses) {
        if (jobStatuses != null && jobStatuses.length > 0) {
            String querySql = "WHERE T.'" + JobDao.Properties.Status.columnName + "'"
                    + " IN (";
            for (int i = 0; i < jobStatuses.length; i++) {
                querySql += "'" + jobStatuses[i].name() + "'";
                if (!(i == jobStatuses.length - 1)) {
                    querySql += ", ";
                }
            }

            querySql += ")";

            return jobDao.queryRaw(querySql);
        } else {
            return jobDao.loadAll();
        }
    }

    public List<RadioMessage> getRadioMessagesByRadio(Radio person) {
        // Matches messages sent by or to the radio. listLazy returns greenDAO's LazyList, which
        // reads entities from an open cursor as they are accessed.
        return messageDao.queryBuilder().whereOr(
                RadioMessageDao.Properties.FromId.eq(person.getId()),
                RadioMessageDao.Properties.ToId.eq(person.getId())).build().listLazy();
    }

    public List<RadioMessage> getAllRadioMessages() {
        return messageDao.loadAll();
    }

    public List<Job> getUnreadJobs() {
        return jobDao.queryBuilder().where(
                JobDao.Properties.Read.eq(false)).build().listLazy();
    }

    public List<RadioMessage> getUnreadRadioMessages() {
        return messageDao.queryBuilder().where(
                RadioMessageDao.Properties.Read.eq(false)).build().listLazy();
    }

    public List<DispatcherMessage> getUnreadDispatcherMessages() {
        return dispatcherMessageDao.queryBuilder().where(
                DispatcherMessageDao.Properties.Read.eq(false)).build().listLazy();
    }

    public List<GroupMessage> getUnreadGroupMessages() {
        return groupMessageDao.queryBuilder().where(
                GroupMessageDao.Properties.Read.eq(false)).build().listLazy();
    }

    public List<DispatcherMessage> getDispatcherMessagesByDispatcher(Dispatcher sender) {
        return dispatcherMessageDao.queryBuilder().where(
                DispatcherMessageDao.Properties.DispatcherId.eq(sender.getId())).build().listLazy();
    }

    public List<DispatcherMessage> getAllDispatcherMessages() {
        return dispatcherMessageDao.loadAll();
    }

    public List<GroupMessage> getGroupMessagesByGroup(Group sender) {
        return groupMessageDao.queryBuilder().where(
                GroupMessageDao.Properties.GroupId.eq(sender.getGroupId())).build().listLazy();
    }

    public List<GroupMessage> getAllGroupMessages() {
        return groupMessageDao.loadAll();
    }

    public long getRadioMessagesCount() {
        return messageDao.count();
    }

    public List<Group> getAllGroups() {
        return groupDao.loadAll();
    }

    public long getGroupsCount() {
        return groupDao.count();
    }

    public List<Radio> getAllRadios() {
        // Radios in alarm come first, then online radios, then the rest in ascending display-name
        // order. Booleans are stored as 1 or 0, so descending order puts true first.
        return radioDao.queryBuilder().orderDesc(RadioDao.Properties.Alarm).orderDesc(RadioDao.Properties.Online).orderAsc(RadioDao.Properties.DisplayName).build().listLazy();
    }

    public long getRadiosCount() {
        return radioDao.count();
    }

    public List<Dispatcher> getAllDispatchers() {
        return dispatcherDao.loadAll();
    }

    public long getDispatchersCount() {
        return dispatcherDao.count();
    }

    public List<Radio> getRadiosInRange(long range_min, long range_max) {
        // Both bounds are inclusive: range 10 to 20 returns ids 10 through 20, sorted as in
        // getAllRadios.
        return radioDao.queryBuilder().where(RadioDao.Properties.Id.ge(range_min),
                RadioDao.Properties.Id.le(range_max)).orderDesc(RadioDao.Properties.Alarm).orderDesc(RadioDao.Properties.Online).orderAsc(RadioDao.Properties.DisplayName)
                .build().listLazy();
    }

    public Long getRadioMinId() {
        // LIMIT 1 after ascending order yields the smallest id, or null when the table is empty.
        List<Radio> radioList = radioDao.queryRaw("ORDER BY " + RadioDao.Properties.Id.columnName + " ASC LIMIT 1");
        return radioList != null && radioList.size() > 0 ?
                radioList.get(0).getId() : null;
    }

    public Long getRadioMaxId() {
        List<Radio> radioList = radioDao.queryRaw("ORDER BY " + RadioDao.Properties.Id.columnName + " DESC LIMIT 1");
        return radioList != null && radioList.size() > 0 ?
                radioList.get(0).getId() : null;
    }

    public List<Job> getJobByStatus(JobStatus status) {
        return jobDao.queryBuilder().where(JobDao.Properties.Status.eq(status.name())).build().listLazy();
    }

    public Job getJobById(long id) {
        return jobDao.load(id);
    }

    public Group getGroupById(long id) {
        return groupDao.load(id);
    }

    public Group getGroupByGroupId(long id) {
        // list().get(0) throws IndexOutOfBoundsException when no group has this group id. When
        // several match, it returns the first row found.
        return groupDao.queryBuilder().where(GroupDao.Properties.GroupId.eq(id)).list().get(0);
    }

    public Group getGroupByGroupIdAndSystemId(long groupId, String systemId) {
        // Unlike getGroupByGroupId, this returns null when nothing matches the group id and system
        // id.
        List<Group> groupList = groupDao.queryBuilder().where(GroupDao.Properties.GroupId.eq(groupId), GroupDao.Properties.SystemId.eq(systemId)).list();
        return groupList != null && groupList.size() > 0 ? groupList.get(0) : null;
    }

    public Radio getRadioById(long id) {
        return radioDao.load(id);
    }

    public Dispatcher getDispatcherById(long id) {
        return dispatcherDao.load(id);
    }

    public Radio getRadioByCallerId(String call_id) {
        // unique returns null when no radio matches and throws greenDAO's DaoException when more
        // than one does.
        return radioDao.queryBuilder()
                .where(RadioDao.Properties.Id.eq(call_id))
                .build()
                .unique();
    }

    public List<Radio> getRadiosInGroup(Group group) {
        // Matches a radio's group id against the group's row key from getId, not against
        // getGroupId.
        return radioDao.queryBuilder()
                .where(RadioDao.Properties.GroupId.eq(group.getId()))
                .orderDesc(RadioDao.Properties.Alarm)
                .orderDesc(RadioDao.Properties.Online)
                .orderAsc(RadioDao.Properties.DisplayName)
                .build().listLazy();
    }

    public List<Radio> getRadiosByName(String name) {
        return radioDao.queryBuilder()
                .where(RadioDao.Properties.DisplayName.like("%" + name + "%"))
                .orderDesc(RadioDao.Properties.Alarm)
                .orderDesc(RadioDao.Properties.Online)
                .orderAsc(RadioDao.Properties.DisplayName)
                .build().listLazy();
    }

    public JobCommand getFirstCommandByStatus(JobStatus jobStatus) {
        // Loads every command with this status and returns the first in SQLite's row order, since
        // no ORDER BY is set, or null if none.
        List<JobCommand> jobCommands = jobCommandDao.queryBuilder().where(JobCommandDao.Properties.Status.eq(jobStatus.name())).build().list();
        return jobCommands != null && jobCommands.size() > 0 ?
                jobCommands.get(0) : null;
    }

    public long insert(Job job) {
        return jobDao.insert(job);
    }

    public long insert(JobCommand command) {
        return jobCommandDao.insert(command);
    }

    public long insert(Group group) {
        return groupDao.insert(group);
    }

    public long insert(Radio person) {
        return radioDao.insert(person);
    }

    public long insert(Dispatcher dispatcher) {
        return dispatcherDao.insert(dispatcher);
    }

    public long insert(GroupMessage message) {
        return groupMessageDao.insert(message);
    }

    public long insert(RadioMessage message) {
        return messageDao.insert(message);
    }

    public long insert(DispatcherMessage dispatcher) {
        return dispatcherMessageDao.insert(dispatcher);
    }

    public void clearPersons() {
        radioDao.deleteAll();
    }

    public void clearGroups() {
        groupDao.deleteAll();
    }

    public void clearJobCommands() {
        jobCommandDao.deleteAll();
    }

    public void clearDispatchers() {
        dispatcherDao.deleteAll();
    }

    public void delete(JobCommand command) {
        // Matches by command text and status rather than by key, so every stored row equal on both
        // is deleted.
        List<JobCommand> commandList = jobCommandDao.queryBuilder()
                .where(JobCommandDao.Properties.Command.eq(command.getCommand()),
                        JobCommandDao.Properties.Status.eq(command.getStatus())).list();
        if (commandList != null && commandList.size() > 0) {
            for (JobCommand jc : commandList) {
                jobCommandDao.delete(jc);
            }
        }
    }

    public void delete(Job job) {
        jobDao.delete(job);
    }

    public void delete(Radio person) {
        radioDao.delete(person);
    }

    public void delete(Group group) {
        // A group is identified by group id, system id and system name together. unique throws if
        // several rows share that triple; nothing happens if none does.
        Group g = groupDao.queryBuilder().where(GroupDao.Properties.GroupId.eq(group.getGroupId()),
                GroupDao.Properties.SystemId.eq(group.getSystemId()),
                GroupDao.Properties.SystemName.eq(group.getSystemName())).unique();
        if (g != null) {
            groupDao.delete(g);
        }
    }

    public void delete(Dispatcher dispatcher) {
        dispatcherDao.delete(dispatcher);
    }

    public void update(Radio person) {
        // Any row with the same key is removed first, so the insert that follows cannot clash on
        // the key. A null id makes greenDAO's load return null.
        Radio p = radioDao.load(person.getId());
        if (p != null) {
            radioDao.delete(p);
        }
        radioDao.insert(person);
        // Runs after the insert and writes the same values to the same key again.
        radioDao.update(person);
    }

    public void update(Group group) {
        // The row stored under the same group id, system id and system name is replaced by
        // inserting this object.
        delete(group);
        groupDao.insert(group);
    }

    public void update(Dispatcher dispatcher) {
        // Same delete-then-insert replacement as for radios, keyed by the dispatcher's id.
        Dispatcher d = dispatcherDao.load(dispatcher.getId());
        if (d != null) {
            dispatcherDao.delete(d);
        }
        dispatcherDao.insert(dispatcher);
    }

    public void update(RadioMessage message) {
        // greenDAO's update writes all columns for the entity's key; the entity needs a non-null
        // key.
        messageDao.update(message);
    }

    public void update(GroupMessage message) {
        groupMessageDao.update(message);
    }

    public void update(DispatcherMessage message) {
        dispatcherMessageDao.update(message);
    }

    public void update(Job job) {
        jobDao.update(job);
    }

    public void deleteJobByTag(String tag) {
        // unique throws if several jobs share the tag; no job is deleted when none has it.
        Job j = jobDao.queryBuilder().where(JobDao.Properties.Tag.eq(tag)).unique();
        if (j != null) {
            jobDao.delete(j);
        }
    }

    public boolean hasAlerts() {
        // Loads every alarmed radio only to test whether at least one exists.
        List<Radio> radioList = radioDao.queryBuilder().where(RadioDao.Properties.Alarm.eq(true)).list();
        return radioList.size() > 0;
    }

    public void deleteAll() {
        // Empties all eight tables one after another; the table definitions stay.
        groupDao.deleteAll();
        radioDao.deleteAll();
        dispatcherDao.deleteAll();
        messageDao.deleteAll();
        groupMessageDao.deleteAll();
        dispatcherMessageDao.deleteAll();
        jobDao.deleteAll();
        jobCommandDao.deleteAll();
    }
}
