/*
 * Gives one unit of work its own set of DAOs over a shared database. The constructor clones each
 * config from the master's map and attaches a fresh identity scope of the requested type to each
 * clone. It then builds each DAO on its clone and registers it by entity class, so the session's
 * generic methods can find the right DAO. Because the scopes belong to the clones, entity caches
 * stay apart between sessions, and clear empties all nine of this session's caches without
 * touching any other session.
 */
package com.ralsaren.android.core.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Config clones owned by this session; each one holds the identity scope in which its DAO
     * caches entities.
     */
    private final DaoConfig dispatcherDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig radioDaoConfig;
    private final DaoConfig jobDaoConfig;
    private final DaoConfig jobCommandDaoConfig;
    private final DaoConfig locationDataDaoConfig;
    private final DaoConfig textMessageDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig subscriberConfigDaoConfig;

    private final DispatcherDao dispatcherDao;
    private final GroupDao groupDao;
    private final RadioDao radioDao;
    private final JobDao jobDao;
    private final JobCommandDao jobCommandDao;
    private final LocationDataDao locationDataDao;
    private final TextMessageDao textMessageDao;
    private final AttachmentDao attachmentDao;
    private final SubscriberConfigDao subscriberConfigDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's template config unchanged, so each session gets a separate
        // identity scope. If the master never registered this DAO class, get returns null and the
        // clone call throws.
        dispatcherDaoConfig = daoConfigMap.get(DispatcherDao.class).clone();
        dispatcherDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        radioDaoConfig = daoConfigMap.get(RadioDao.class).clone();
        radioDaoConfig.initIdentityScope(type);

        jobDaoConfig = daoConfigMap.get(JobDao.class).clone();
        jobDaoConfig.initIdentityScope(type);

        jobCommandDaoConfig = daoConfigMap.get(JobCommandDao.class).clone();
        jobCommandDaoConfig.initIdentityScope(type);

        locationDataDaoConfig = daoConfigMap.get(LocationDataDao.class).clone();
        locationDataDaoConfig.initIdentityScope(type);

        textMessageDaoConfig = daoConfigMap.get(TextMessageDao.class).clone();
        textMessageDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        subscriberConfigDaoConfig = daoConfigMap.get(SubscriberConfigDao.class).clone();
        subscriberConfigDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config has had its scope initialised, so each DAO
        // starts with its cache in place.
        dispatcherDao = new DispatcherDao(dispatcherDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        radioDao = new RadioDao(radioDaoConfig, this);
        jobDao = new JobDao(jobDaoConfig, this);
        jobCommandDao = new JobCommandDao(jobCommandDaoConfig, this);
        locationDataDao = new LocationDataDao(locationDataDaoConfig, this);
        textMessageDao = new TextMessageDao(textMessageDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        subscriberConfigDao = new SubscriberConfigDao(subscriberConfigDaoConfig, this);

        // Maps each entity class to its DAO, so the session's generic insert, load and delete
        // calls can pick the DAO by the entity's class.
        registerDao(Dispatcher.class, dispatcherDao);
        registerDao(Group.class, groupDao);
        registerDao(Radio.class, radioDao);
        registerDao(Job.class, jobDao);
        registerDao(JobCommand.class, jobCommandDao);
        registerDao(LocationData.class, locationDataDao);
        registerDao(TextMessage.class, textMessageDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(SubscriberConfig.class, subscriberConfigDao);
    }
    
    public void clear() {
        // Drops cached entities only. Nothing is written to or deleted from the database, and
        // later loads read the rows again.
        dispatcherDaoConfig.getIdentityScope().clear();
        groupDaoConfig.getIdentityScope().clear();
        radioDaoConfig.getIdentityScope().clear();
        jobDaoConfig.getIdentityScope().clear();
        jobCommandDaoConfig.getIdentityScope().clear();
        locationDataDaoConfig.getIdentityScope().clear();
        textMessageDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        subscriberConfigDaoConfig.getIdentityScope().clear();
    }

    /**
     * The getters return the DAOs built in the constructor, and each returns the same instance for
     * the whole life of the session.
     */
    public DispatcherDao getDispatcherDao() {
        return dispatcherDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public RadioDao getRadioDao() {
        return radioDao;
    }

    public JobDao getJobDao() {
        return jobDao;
    }

    public JobCommandDao getJobCommandDao() {
        return jobCommandDao;
    }

    public LocationDataDao getLocationDataDao() {
        return locationDataDao;
    }

    public TextMessageDao getTextMessageDao() {
        return textMessageDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public SubscriberConfigDao getSubscriberConfigDao() {
        return subscriberConfigDao;
    }

}
