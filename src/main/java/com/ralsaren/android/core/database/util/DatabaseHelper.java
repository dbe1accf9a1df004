/*
 * Wraps one greenDAO session over a single writable SQLite database and offers insert, update,
 * delete and query helpers for radios, groups, dispatchers, text messages, jobs, job commands,
 * location data, attachments and subscriber configs. A shared instance is created lazily by get;
 * it opens the database through UpgradeHelper, makes sure every table exists and keeps one DAO per
 * entity. Several writes keep copied columns consistent. Each entity gets a lowercase "searcher"
 * string that the search methods match with an escaped LIKE, and saving a radio or group rewrites
 * the names copied into stored text messages. Text message queries are limited to the current
 * subscriber, which is resolved from the saved login through the subscriber config table. The
 * Object and List overloads pass each item to the typed method for its runtime class.
 */
package com.ralsaren.android.core.database.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.ns.sip.util.GreenDaoXML;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.AttachmentDao;
import com.ralsaren.android.core.database.DaoMaster;
import com.ralsaren.android.core.database.DaoSession;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.DispatcherDao;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.GroupDao;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.JobCommand;
import com.ralsaren.android.core.database.JobCommandDao;
import com.ralsaren.android.core.database.JobDao;
import com.ralsaren.android.core.database.LocationData;
import com.ralsaren.android.core.database.LocationDataDao;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.RadioDao;
import com.ralsaren.android.core.database.SubscriberConfig;
import com.ralsaren.android.core.database.SubscriberConfigDao;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.TextMessageDao;
import com.ralsaren.android.core.database.migration.UpgradeHelper;
import com.ralsaren.android.preferences.Preferences;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DatabaseHelper {
	/**
	 * Created on the first get call and reused after that; nothing in this class ever resets it.
	 */
	private static DatabaseHelper sInstance;
	
	private static final String DATABASE_NAME = "ralsaren-db";
	
	/**
	 * Kept so that deleteAll can drop and recreate every table on the same connection the DAOs
	 * use.
	 */
	private final SQLiteDatabase mSQLiteDatabase;
	private final GroupDao mGroupDao;
	private final RadioDao mRadioDao;
	private final DispatcherDao mDispatcherDao;
	private final TextMessageDao mTextMessageDao;
	private final JobDao mJobDao;
	private final JobCommandDao mJobCommandDao;
	private final LocationDataDao mLocationDataDao;
	private final AttachmentDao mAttachmentDao;
	private final SubscriberConfigDao mSubscriberConfigDao;
	/**
	 * Application context, read by getSubscriberId to fetch the login preference.
	 */
	private Context mContext;
	/**
	 * Stores the application context rather than the caller's context, so the static instance
	 * holds no Activity.
	 */
	public static DatabaseHelper get(Context context) {
		if(sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}
	
	private DatabaseHelper(Context applicationContext) {
		UpgradeHelper openHelper = new UpgradeHelper(applicationContext, DATABASE_NAME, null);
        mSQLiteDatabase = openHelper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(mSQLiteDatabase);
		// The true flag creates a table only if it is missing, so existing tables and their rows
		// are left untouched.
		DaoMaster.createAllTables(mSQLiteDatabase, true);
		DaoSession daoSession = daoMaster.newSession();
        mGroupDao = daoSession.getGroupDao();
        mRadioDao = daoSession.getRadioDao();
        mDispatcherDao = daoSession.getDispatcherDao();
        mTextMessageDao = daoSession.getTextMessageDao();
        mJobDao = daoSession.getJobDao();
        mJobCommandDao = daoSession.getJobCommandDao();
        mLocationDataDao = daoSession.getLocationDataDao();
        mAttachmentDao = daoSession.getAttachmentDao();
        mSubscriberConfigDao = daoSession.getSubscriberConfigDao();
        mContext = applicationContext;
	}
	
	// radio
	
	public void insertOrReplace(Radio radio) {
		// The searcher is the lowercase display name, a tab, '#' and the id; for example "Unit 7"
		// with id 42 gives "unit 7\t#42", so a search for "unit" or "#42" finds it. A null display
		// name throws here.
		radio.setSearcher(radio.getDisplayName().toLowerCase() + "\t#" + radio.getId());
		mRadioDao.insertOrReplace(radio);
		// Text messages keep their own copy of the radio's name. Rows in a type 1 dialog with this
		// radio get the new dialog name, and below, rows with a type 1 sender that is this radio
		// get the new sender name; each row is updated one at a time.
		List<TextMessage> textMessageList = mTextMessageDao.queryBuilder().
				where(
						TextMessageDao.Properties.DialogType.eq(1),
						TextMessageDao.Properties.DialogId.eq(radio.getId())
				).
				list();
		for(TextMessage textMessage : textMessageList) {
			textMessage.setDialogName(radio.getDisplayName());
			update(textMessage);
		}
		textMessageList = mTextMessageDao.queryBuilder().
				where(
						TextMessageDao.Properties.SenderType.eq(1),
						TextMessageDao.Properties.SenderId.eq(radio.getId())
				).
				list();
		for(TextMessage textMessage : textMessageList) {
			textMessage.setSenderName(radio.getDisplayName());
			update(textMessage);
		}
	}
	public void delete(Radio radio) {
		mRadioDao.delete(radio);
	}
	public void update(Radio radio) {
		// Recomputes the searcher the same way as insertOrReplace, but leaves the names copied
		// into text messages unchanged.
		radio.setSearcher(radio.getDisplayName().toLowerCase() + "\t#" + radio.getId());
		mRadioDao.update(radio);
	}
	public void clearRadios() {
		mRadioDao.deleteAll();
	}
	public Radio getRadio(long id) {
		return mRadioDao.load(id);
	}
	public List<Radio> getRadioList() {
		// Radios in alarm come first, then online radios, then the rest, each set sorted by
		// display name ascending.
		return mRadioDao.queryBuilder().orderDesc(
				RadioDao.Properties.Alarm
				).orderDesc(
						RadioDao.Properties.Online
				).orderAsc(
			RadioDao.Properties.DisplayName
			).list();
	}
	/**
	 * Both bounds are inclusive, so minId 10 and maxId 20 returns ids 10 through 20.
	 */
	public List<Radio> getRadioList(long minId, long maxId) {
		return mRadioDao.queryBuilder().where(
					RadioDao.Properties.Id.ge(minId),
					RadioDao.Properties.Id.le(maxId)
				).orderDesc(
						RadioDao.Properties.Alarm
				).orderDesc(
						RadioDao.Properties.Online
				).orderAsc(
				RadioDao.Properties.DisplayName
				).list();
	}
	public List<Radio> getRadioList(String searchText) {
		QueryBuilder<Radio> qb = mRadioDao.queryBuilder();
		if(!TextUtils.isEmpty(searchText)) {
			// betterLike escapes the text, so '%' or '_' typed by the user match literally and do
			// not act as wildcards.
			qb.where(betterLike(RadioDao.Properties.Searcher, searchText));	
		}
		qb.orderDesc(
				RadioDao.Properties.Alarm
				).orderDesc(
						RadioDao.Properties.Online
				).orderAsc(
				RadioDao.Properties.DisplayName
				).build().list();
		return qb.list();
	}
	public List<Radio> getRadioListWithGps(String searchText) {
		QueryBuilder<Radio> qb = mRadioDao.queryBuilder();
		if(!TextUtils.isEmpty(searchText)) {
			qb.where(betterLike(RadioDao.Properties.Searcher, searchText));	
		}
		// Separate where calls on a greenDAO QueryBuilder are joined with AND. Only radios whose
		// latitude and longitude are both non-null and non-zero are returned, so a zero coordinate
		// counts as having no position.
		qb.where(RadioDao.Properties.Lat.isNotNull(), RadioDao.Properties.Lat.notEq(0), RadioDao.Properties.Lng.isNotNull(), RadioDao.Properties.Lng.notEq(0)).orderDesc(
				RadioDao.Properties.Alarm
				).orderDesc(
						RadioDao.Properties.Online
				).orderAsc(
				RadioDao.Properties.DisplayName
				).build().list();
		return qb.list();
	}
	/**
	 * Returns null when the table is empty; getRadioMaxId works the same way but sorts descending.
	 */
	public Long getRadioMinId() {
		Long minId = null;
		List<Radio> result = mRadioDao.queryBuilder().
				orderAsc(RadioDao.Properties.Id).
				limit(1).
				list();
		if(result != null && result.size() > 0) {
			minId = result.get(0).getId();
		}
		return minId;
	}
	public Long getRadioMaxId() {
		Long maxId = null;
		List<Radio> result = mRadioDao.queryBuilder().
				orderDesc(RadioDao.Properties.Id).
				limit(1).
				list();
		if(result != null && result.size() > 0) {
			maxId = result.get(0).getId();
		}
		return maxId;
	}
	
	// group
	public void insertOrReplace(Group group) {
		// A null group is ignored.
		if(group != null) {
			// Every stored group with the same group id and system name is removed before the
			// insert, so that pair acts as the unique key.
			delete(group);
			// The group searcher is "name\tsystemname", both lowercase; a null name or system name
			// throws.
			group.setSearcher((group.getName().toLowerCase() + "\t" + group.getSystemName().toLowerCase()));
			mGroupDao.insert(group);
			// First pass: type 0 (group) dialogs with this group id and no system id are adopted
			// by giving them this group's system id. The second pass then finds those rows as well
			// and refreshes their names, so the two passes must stay in this order.
			List<TextMessage> textMessageList = mTextMessageDao.queryBuilder().
					where(
							TextMessageDao.Properties.DialogType.eq(0),
							TextMessageDao.Properties.DialogId.eq(group.getGroupId()),
							TextMessageDao.Properties.DialogSystemId.isNull()
					).
					list();
			for(TextMessage textMessage : textMessageList) {
				textMessage.setDialogSystemId(group.getSystemId());
				update(textMessage);
			}
			textMessageList = mTextMessageDao.queryBuilder().
					where(
							TextMessageDao.Properties.DialogType.eq(0),
							TextMessageDao.Properties.DialogId.eq(group.getGroupId()),
							TextMessageDao.Properties.DialogSystemId.eq(group.getSystemId())
					).
					list();
			for(TextMessage textMessage : textMessageList) {
				textMessage.setDialogName(group.getName());
				textMessage.setDialogSystemName(group.getSystemName());
				update(textMessage);
			}
		}
	}
	/**
	 * Matches on group id and system name, not on system id, the same key that insertOrReplace
	 * uses.
	 */
	public void delete(Group group) {
		List<Group> groupList = mGroupDao.queryBuilder().where(
				GroupDao.Properties.GroupId.eq(group.getGroupId()),
				GroupDao.Properties.SystemName.eq(group.getSystemName())
			).list();
		if(groupList != null) {
			for(Group groupItem : groupList)
				mGroupDao.delete(groupItem);
		}
	}
	public void clearGroups() {
		mGroupDao.deleteAll();
	}
	/**
	 * Returns the first group with this system id, or null; if several share it, the database
	 * order decides which one is returned.
	 */
	public Group getGroup(String groupSystemId) {
		Group result = null;
		List<Group> groupList = mGroupDao.queryBuilder().where(
				GroupDao.Properties.SystemId.eq(groupSystemId)
			).list();
		if(groupList != null && groupList.size() > 0) {
			result = groupList.get(0);
		}
		return result;
	}
	public Group getGroup(long groupId, String groupSystemId) {
		Group result = null;
		List<Group> groupList = mGroupDao.queryBuilder().where(
				GroupDao.Properties.GroupId.eq(groupId),
				GroupDao.Properties.SystemId.eq(groupSystemId)
			).list();
		if(groupList != null && groupList.size() > 0) {
			result = groupList.get(0);
		}
		return result;
	}
	public List<Group> getGroupList(String searchText) {
		QueryBuilder<Group> qb = mGroupDao.queryBuilder();
		if(!TextUtils.isEmpty(searchText)) {
			qb.where(betterLike(GroupDao.Properties.Searcher, searchText));	
		}
		qb.orderAsc(
				GroupDao.Properties.Name
			);
		return qb.list();
	}
	/**
	 * May return several groups, for example the same group id under different systems, or an
	 * empty list.
	 */
	public List<Group> getGroupList(long groupId) {
		List<Group> groupList = mGroupDao.queryBuilder().where(
				GroupDao.Properties.GroupId.eq(groupId)
			).list();
		return groupList;
	}
	
	//dispatchers
	public void insertOrReplace(Dispatcher dispatcher) {
		dispatcher.setSearcher(dispatcher.getDisplayName().toLowerCase() + "\t#" + dispatcher.getId());
		mDispatcherDao.insertOrReplace(dispatcher);
	}
	public void delete(Dispatcher dispatcher) {
		mDispatcherDao.delete(dispatcher);
	}
	public void clearDispatchers() {
		mDispatcherDao.deleteAll();
	}
	public Dispatcher getDispatcher(long id) {
		return mDispatcherDao.load(id);
	}
	public List<Dispatcher> getDispatcherList(String searchText) {
		QueryBuilder<Dispatcher> qb = mDispatcherDao.queryBuilder();
		if(!TextUtils.isEmpty(searchText)) {
			qb.where(betterLike(DispatcherDao.Properties.Searcher, searchText));	
		}
		qb.orderAsc(
				DispatcherDao.Properties.DisplayName
			);
		return qb.list();
	}
	public long insertOrReplace(TextMessage textMessage) {
		String senderName = textMessage.getSenderName();
		// The message searcher is the lowercase sender name (empty when null), a tab, '#' and the
		// sender id, a tab, then the text with its case kept. SQLite's LIKE ignores case for ASCII
		// letters.
		textMessage.setSearcher((senderName == null ? "" : senderName.toLowerCase()) + "\t#" + textMessage.getSenderId() + "\t" + textMessage.getText());
		// For group dialogs the system name comes from the group with the message's system id.
		// When the message has no system id, the first group with its dialog id supplies both the
		// id and the name. If no group is found, these fields are left as they are.
		if(textMessage.getDialogType() == 0) {
			if(textMessage.getDialogSystemId() != null) {
				Group group = getGroup(textMessage.getDialogSystemId());
				if(group != null) {
					textMessage.setDialogSystemName(group.getSystemName());
				}
			} else {
				List<Group> groupList = getGroupList(textMessage.getDialogId());
				Group group = groupList.isEmpty() ? null : groupList.get(0);
				if(group != null) {
					textMessage.setDialogSystemId(group.getSystemId());
					textMessage.setDialogSystemName(group.getSystemName());
				}
			}
		}
		// Returns the row id that the DAO reports for the inserted or replaced row.
		return mTextMessageDao.insertOrReplace(textMessage);
		
	}
	public void delete(TextMessage textMessage) {
		mTextMessageDao.delete(textMessage);
	}
	/**
	 * Limited to the current subscriber's messages. The system id is only compared when the
	 * subscriber has one; otherwise messages with any system id match. Results are sorted oldest
	 * first.
	 */
	public List<TextMessage> getTextMessageList(Subscriber subscriber) {
		QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
		if(subscriber.getSystemId() != null) {
			qb = qb.where(
					TextMessageDao.Properties.DialogId.eq(subscriber.getId()),
					TextMessageDao.Properties.DialogType.eq(subscriber.getType()),
					TextMessageDao.Properties.DialogSystemId.eq(subscriber.getSystemId()),
					TextMessageDao.Properties.SubscriberId.eq(getSubscriberId())
				);
		} else {
			qb = qb.where(
					TextMessageDao.Properties.DialogId.eq(subscriber.getId()),
					TextMessageDao.Properties.DialogType.eq(subscriber.getType()),
					TextMessageDao.Properties.SubscriberId.eq(getSubscriberId())
				);
		}
		return qb.orderAsc(
				TextMessageDao.Properties.Date
			).build().list();
	}
	/**
	 * Unread messages of the current subscriber only, in database order.
	 */
	public List<TextMessage> getUnreadMessages() {
		return mTextMessageDao.queryBuilder().where(
				TextMessageDao.Properties.Read.eq(false),
				TextMessageDao.Properties.SubscriberId.eq(getSubscriberId())
			).build().list();
	}
	public TextMessage getTextMessageById(long id) {
		return mTextMessageDao.load(id);
	}
	public TextMessage getTextMessageByAttachment(Attachment attachment) {
		return getTextMessageById(attachment.getTextMessageId());
	}
	/**
	 * unique returns null when nothing matches; greenDAO fails if more than one row has this
	 * request id.
	 */
	public TextMessage getTextMessageByRequestId(int requestId) {
		return (TextMessage) mTextMessageDao.queryBuilder().where(TextMessageDao.Properties.RequestId.eq(requestId)).build().unique();
	}
	/**
	 * Builds only the clause after SELECT; greenDAO's queryRaw puts its own select with table
	 * alias T in front. Grouping by dialog id, type and system id yields one row per conversation,
	 * sorted by date.
	 */
	public List<TextMessage> getTextMessageHeaders(String searchText) {
		StringBuilder textMessageSql = new StringBuilder();
		long subscriberId = getSubscriberId();
		if(!TextUtils.isEmpty(searchText)) {
			// The escaped text is written straight into the SQL: quotes are doubled and wildcards
			// get a backslash that matches ESCAPE '\'.
			String likeText = escapeSearchTextQuery(searchText);
			textMessageSql.append("WHERE T.'").
				append(TextMessageDao.Properties.Searcher.columnName).
				append("' LIKE '%").
				append(likeText).
				append("%' ESCAPE '\\' \n").
				append(" AND T.'").
				append(TextMessageDao.Properties.SubscriberId.columnName).
				append("' =").
				append(subscriberId);
		} else {
			textMessageSql.append("WHERE T.'").
				append(TextMessageDao.Properties.SubscriberId.columnName).
				append("' =").
				append(subscriberId);
		}
		textMessageSql.
			append(" GROUP BY T.'").
				append(TextMessageDao.Properties.DialogId.columnName).
			append("', T.'").
				append(TextMessageDao.Properties.DialogType.columnName).
			append("', T.'").
				append(TextMessageDao.Properties.DialogSystemId.columnName).
			append("' ORDER BY ").
				append(TextMessageDao.Properties.Date.columnName);
		return mTextMessageDao.queryRaw(textMessageSql.toString());
	}
	
	/**
	 * Matches the sender name only, not the searcher; an empty query returns every message, newest
	 * first.
	 */
	public List<TextMessage> getTextMessageByQuery(String textQuery) {
		QueryBuilder<TextMessage> qb = mTextMessageDao.queryBuilder();
		if(!TextUtils.isEmpty(textQuery)) {
			qb.where(betterLike(TextMessageDao.Properties.SenderName, textQuery));
		}
		return qb.orderDesc(
				TextMessageDao.Properties.Date
			).build().list();
	}

	public void update(TextMessage textMessage) {
		mTextMessageDao.update(textMessage);
	}
	/**
	 * Only applies to groups. Returns the system name from any stored message of that dialog where
	 * it is set, or null if there is none or the subscriber is not a group.
	 */
	public String findGroupTextMessageSystemName(Subscriber subscriber) {
		String result = null;
		if(subscriber.isGroup()) {
			List<TextMessage> resultList = mTextMessageDao.queryBuilder().where(
					TextMessageDao.Properties.DialogId.eq(subscriber.getId()),
					TextMessageDao.Properties.DialogType.eq(subscriber.getType()),
					TextMessageDao.Properties.DialogSystemId.eq(subscriber.getSystemId()),
					TextMessageDao.Properties.DialogSystemName.isNotNull()
				).limit(1).list();
			if(!resultList.isEmpty())
				result = resultList.get(0).getDialogSystemName();
		}
		return result;
	}
	// job
	public long insertOrReplace(Job job) {
		// The tag acts as the job's unique key: any job with the same tag is deleted before the
		// insert, so the returned id is a new row id. The searcher is the lowercase text, a tab,
		// '#' and the tag; a null text throws.
		deleteJobByTag(job.getTag());
		job.setSearcher(job.getText().toLowerCase() + "\t#" + job.getTag());
		return mJobDao.insert(job);
	}
	public void delete(Job job) {
		// A job without an id, one that was never stored, is ignored; otherwise every job that
		// shares its tag is deleted.
		if(job != null && job.getId() != null) {
			deleteJobByTag(job.getTag());
		}
	}
	public void deleteJobByTag(String jobTag) {
		if(jobTag != null) {
			// Deletes directly in SQL and does not detach matching entities from the DAO's
			// identity scope, so Job objects loaded earlier can stay cached.
			mJobDao.queryBuilder().where(
					JobDao.Properties.Tag.eq(jobTag)
					).buildDelete().executeDeleteWithoutDetachingEntities();
		}
	}
	public Job getJob(long id) {
		return mJobDao.load(id);
	}
	public Job getJob(String tag) {
		// Returns null when no job has this tag; greenDAO fails if more than one does.
		return (Job) mJobDao.queryBuilder().where(JobDao.Properties.Tag.eq(tag)).unique();
	}
	public void update(Job job) {
		mJobDao.update(job);
	}
	/**
	 * jobStatusDisplayNames is indexed by enum ordinal, so it needs an entry for every status
	 * passed. Example: with names ["New", "Done"] and the search "don", Done is kept if it was
	 * passed. Matching statuses, the tag and the searcher are combined with OR, and that group is
	 * then ANDed with the status filter.
	 */
	public List<Job> getJobList(String[] jobStatusDisplayNames, String searchText, JobStatus... jobStatuses) {
		QueryBuilder<Job> qb = mJobDao.queryBuilder().where(JobDao.Properties.Status.in((Object[]) jobStatuses));
		if(!TextUtils.isEmpty(searchText)) {
			List<JobStatus> localedJobStatuses = new ArrayList<JobStatus>();
			if(jobStatusDisplayNames != null) {
				for(JobStatus jobStatus : jobStatuses) {
					if(jobStatusDisplayNames[jobStatus.ordinal()].toLowerCase().contains(searchText.toLowerCase())) {
						localedJobStatuses.add(jobStatus);
					}
				}
			}
			qb.whereOr(
					JobDao.Properties.Status.in(localedJobStatuses),
					betterLike(JobDao.Properties.Tag, searchText),
					betterLike(JobDao.Properties.Searcher, searchText)
					);
		}
		return qb.list();
	}
	/**
	 * Null or no statuses returns every job.
	 */
	public List<Job> getJobList(JobStatus... jobStatuses) {
		if(jobStatuses != null && jobStatuses.length > 0) {
			return mJobDao.queryBuilder().where(
					JobDao.Properties.Status.in((Object[]) jobStatuses)
				).list();
		}
		return mJobDao.loadAll();
	}
	public List<Job> getUnreadJobs() {
		// listLazy returns a greenDAO LazyList that holds an open cursor until the caller closes
		// it.
		return mJobDao.queryBuilder().where(JobDao.Properties.Read.eq(false)).build().listLazy();
	}
	
	//job command
	public long insertOrReplace(JobCommand jobCommand) {
		// Command text plus status acts as the key: matching rows are removed before the new one
		// is inserted.
		delete(jobCommand);
		return mJobCommandDao.insert(jobCommand);
	}
	public void delete(JobCommand jobCommand) {
		List<JobCommand> jobCommandList = mJobCommandDao.queryBuilder().where(
				JobCommandDao.Properties.Command.eq(jobCommand.getCommand()),
				JobCommandDao.Properties.Status.eq(jobCommand.getStatus())).list();
		if(jobCommandList != null && jobCommandList.size() > 0) {
			for(JobCommand jobCommandIt : jobCommandList)
				mJobCommandDao.delete(jobCommandIt);
		}
	}
	public void clearJobCommands() {
		mJobCommandDao.deleteAll();
	}
	public JobCommand getFirstCommandByStatus(JobStatus jobStatus) {
		JobCommand result = null;
		// The status column is compared with the enum's name string.
		List<JobCommand> resultList = mJobCommandDao.queryBuilder().where(
				JobCommandDao.Properties.Status.eq(jobStatus.name())
				).limit(1).list();
		if(resultList != null && resultList.size() > 0) {
			result = resultList.get(0);
		} 
		return result;
	} 
	
	/**
	 * Returns the first command with this text, or null, whatever its status.
	 */
	public JobCommand getFirstJobCommandByCommandText(String command) {
		JobCommand result = null;
		List<JobCommand> resultList = mJobCommandDao.queryBuilder().
				where(
						JobCommandDao.Properties.Command.eq(command)
				).list();
		if(resultList != null && resultList.size() > 0)
			result = resultList.get(0);
		return result;
	}
	//location data
	public void insertOrReplace(LocationData locationData) {
		// Locking on the DAO keeps the delete and insert for the same NMEA sentence together
		// across threads that use this helper.
		synchronized (mLocationDataDao) {
			deleteLocationDataByNmea(locationData.getNmea());
			try {
				mLocationDataDao.insert(locationData);
			} catch (SQLiteConstraintException ex) {
				LoggerFactory.getLogger(getClass()).debug("", ex);
			}
		}
	}
	public void delete(LocationData locationData) {
		deleteLocationDataByNmea(locationData.getNmea());
	}
	public void clearLocationDatas() {
		mLocationDataDao.deleteAll();
	}
	/**
	 * No ordering is applied, so which rows are returned follows database order.
	 */
	public List<LocationData> getLocationDataList(int maxCount) {
		return mLocationDataDao.queryBuilder().
				limit(maxCount).
				list();
	}
	public void deleteLocationDataByNmea(String nmea) {
		// unique expects at most one row per NMEA sentence, which insertOrReplace maintains.
		LocationData existLocationData = (LocationData) mLocationDataDao.queryBuilder().where(
				LocationDataDao.Properties.Nmea.eq(nmea)
			).unique();
		if(existLocationData != null) {
			mLocationDataDao.delete(existLocationData);
		}
	}
	//attachment
	public void insertOrReplace(Attachment attachment) {
		mAttachmentDao.insertOrReplace(attachment);
	}
	public void delete(Attachment attachment) {
		mAttachmentDao.delete(attachment);
	}
	public void update(Attachment attachment) {
		mAttachmentDao.update(attachment);
	}
	/**
	 * Untransferred attachments, at most maxCount. The overload below has no limit and also leaves
	 * out attachments marked for manual transfer.
	 */
	public List<Attachment> getPendingAttachmentList(int maxCount) {
		return mAttachmentDao.queryBuilder().
				where(
						AttachmentDao.Properties.Transferred.eq(false)
				).
				limit(maxCount).
				list();
	}
	public List<Attachment> getPendingAttachmentList() {
		return mAttachmentDao.queryBuilder().
				where(
						AttachmentDao.Properties.Transferred.eq(false),
						AttachmentDao.Properties.TransferManually.eq(false)
				).
				list();
	}
	public Attachment getAttachmentByAttachId(String attachId) {
		// Returns null when no attachment has this id; greenDAO fails if more than one does.
		return (Attachment) mAttachmentDao.queryBuilder().where(AttachmentDao.Properties.AttachId.eq(attachId)).build().unique();
	}
	
	//Subscriber config
	public void insertOrReplace(SubscriberConfig subscriberConfig) {
		// Upsert keyed on subscriber id. An existing row keeps its primary key and only gets the
		// two volumes and the system id; other fields of the argument are not copied.
		SubscriberConfig existSubscriberConfig = (SubscriberConfig) mSubscriberConfigDao.queryBuilder().where(
				SubscriberConfigDao.Properties.SubscriberId.eq(subscriberConfig.getSubscriberId())
			).unique();
		if(existSubscriberConfig == null) {
			mSubscriberConfigDao.insert(subscriberConfig);
		} else {
			existSubscriberConfig.setMicrophoneVolume(subscriberConfig.getMicrophoneVolume());
			existSubscriberConfig.setSpeakerVolume(subscriberConfig.getSpeakerVolume());
			existSubscriberConfig.setSubscriberSystemId(subscriberConfig.getSubscriberSystemId());
			mSubscriberConfigDao.update(existSubscriberConfig);
		}
	}
	public void delete(SubscriberConfig subscriberConfig) {
		mSubscriberConfigDao.delete(subscriberConfig);
	}
	public void update(SubscriberConfig subscriberConfig) {
		mSubscriberConfigDao.update(subscriberConfig);
	}
	public SubscriberConfig getSubscriberConfigBySubscriberId(String subscriberId) {
		SubscriberConfig result = null;
		result = (SubscriberConfig) mSubscriberConfigDao.queryBuilder().where(
				SubscriberConfigDao.Properties.SubscriberId.eq(subscriberId)
			).unique();
		return result;
	}
	
	/**
	 * Every table is wiped first, then the entities read from the XML resource are stored through
	 * the List overload. A failure is only printed, which can leave the database empty or partly
	 * filled.
	 */
	public void fillDummy(Resources res, int resId) {
		deleteAll();
		try {
			insertOrReplace(GreenDaoXML.read(res, resId, 
					mRadioDao, mGroupDao, mDispatcherDao,
					mJobCommandDao, mJobDao, mTextMessageDao
				));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Passes each object to the typed overload for its runtime class; null and unknown types are
	 * ignored.
	 */
	public void insertOrReplace(Object object) {
		if(object != null) {
			if(object instanceof Dispatcher) {
				insertOrReplace((Dispatcher)object);
			} else if(object instanceof Group) {
				insertOrReplace((Group)object);
			} else if(object instanceof Radio) {
				insertOrReplace((Radio)object);
			} else if(object instanceof TextMessage) {
				insertOrReplace((TextMessage)object);
			} else if(object instanceof JobCommand) {
				insertOrReplace((JobCommand)object);
			} else if(object instanceof Job) {
				insertOrReplace((Job)object);
			} else if(object instanceof LocationData) {
				insertOrReplace((LocationData)object);
			} else if(object instanceof Attachment) {
				insertOrReplace((Attachment)object);
			} else if(object instanceof SubscriberConfig) {
				insertOrReplace((SubscriberConfig)object);
			}
		}
	}
	/**
	 * A raw list, so items of mixed types can be stored in a single call.
	 */
	public void insertOrReplace(List objectList) {
		if(objectList != null && objectList.size() > 0) {
			for(Object object : objectList) {
				insertOrReplace(object);
			}
		}
	}

	public void delete(Object object) {
		if(object != null) {
			if(object instanceof Dispatcher) {
				delete((Dispatcher)object);
			} else if(object instanceof Group) {
				delete((Group)object);
			} else if(object instanceof Radio) {
				delete((Radio)object);
			} else if(object instanceof TextMessage) {
				delete((TextMessage)object);
			} else if(object instanceof JobCommand) {
				delete((JobCommand)object);
			} else if(object instanceof Job) {
				delete((Job)object);
			} else if(object instanceof LocationData) {
				delete((LocationData)object);
			} else if(object instanceof Attachment) {
				delete((Attachment)object);
			} else if(object instanceof SubscriberConfig) {
				delete((SubscriberConfig)object);
			}
		}
	}
	
	public void delete(List objectList) {
		if(objectList != null && objectList.size() > 0) {
			for(Object object : objectList) {
				delete(object);
			}
		}
	}
	
	/**
	 * Drops and recreates every table on the open connection; the DAOs keep working because the
	 * table names stay the same.
	 */
	public void deleteAll() {
		DaoMaster.dropAllTables(mSQLiteDatabase, true);
		DaoMaster.createAllTables(mSQLiteDatabase, true);
	}
	
	private static String escapeSearchTextQuery(String text) {
		// The order of the replacements matters. Backslashes are doubled before backslashes are
		// added in front of '%' and '_', otherwise those added escapes would be doubled too.
		// Example: "50%_a'b" becomes "50\%\_a''b".
		return text.toLowerCase().replace("'", "''").replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Builds a raw condition "column LIKE '%text%' ESCAPE '\'" in which the text is written into
	 * the SQL, not bound as a parameter.
	 */
	private static WhereCondition.PropertyCondition betterLike(Property property, String text) {
		return new WhereCondition.PropertyCondition(property, " LIKE '%" + escapeSearchTextQuery(text) + "%' ESCAPE '\\'");
	}
	
	/**
	 * Copies the database file to a fixed name in the external storage root, overwriting any
	 * earlier copy. It runs only when that directory is writable and the database file exists;
	 * java.io.File collapses the doubled slashes, and any exception is logged.
	 */
	public static void exportDatabse(Context context){
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			if (sd.canWrite()) {
				String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + DATABASE_NAME;
				String backupDBPath = "tms_mobile_client_copy" +
						".db";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DatabaseHelper.class).error("error while copy the DB: " + e);
		}
	}
	/**
	 * True only when external storage is mounted read-write; the read-only case leaves it false.
	 */
	private static boolean canWrite() {
		boolean isSDPresent = false;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			isSDPresent = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		}
		return isSDPresent;
	}
	/**
	 * Looks up the saved login as a subscriber id in the config table and returns that row's id,
	 * or 112 when no config exists. It goes through the shared instance from get.
	 */
	private long getSubscriberId() {
		long subscriberId = 112;
		String login = Preferences.getLogin(mContext);
		SubscriberConfig subscriberConfig = get(mContext).getSubscriberConfigBySubscriberId(login);
		if(subscriberConfig != null) {
			subscriberId = subscriberConfig.getId();
		}
		return subscriberId;
	}
}
