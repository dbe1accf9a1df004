/*
 * Holds one message as mutable fields: its dialog, sender, subject, text, date, read flag, send
 * status, error text, request id and owning config, plus an attachment list that is loaded lazily.
 * Plain fields are set through the constructors or setters. getAttachmentList queries attachments
 * through the DaoSession given to __setDaoSession and caches the result. resetAttachmentList
 * clears that cache so the next call queries again. The session must be set before the first
 * getAttachmentList call, and again after each reset, otherwise the call throws DaoException.
 */
package com.ralsaren.android.core.database;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Text message entity: one text of a dialog (a group, radio or dispatcher) of the subscriber config SUBSCRIBER_ID, with its attachments.
 */
public class TextMessage {
    /**
     * Null until the row is inserted. It is also the value handed to the attachment query in
     * getAttachmentList.
     */
    private Long id;
    /**
     * dialogId is a primitive long, as is subscriberId, so both are 0 rather than null until set.
     */
    private long dialogId;
    private String dialogName;
    private int dialogType;
    private String dialogSystemId;
    private String dialogSystemName;
    /**
     * Boxed, so it can hold null, unlike the primitive senderType next to it.
     */
    private Long senderId;
    private String senderName;
    private int senderType;
    private String subject;
    private String text;
    private java.util.Date date;
    private boolean read;
    private int sendStatus;
    private String errorMessage;
    /**
     * Boxed, so it can hold null, unlike sendStatus.
     */
    private Integer requestId;
    private String searcher;
    private long subscriberId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached result of the attachment query. Null means the list is not loaded yet, and any
     * getAttachmentList call that finds it null queries again.
     */
    private List<Attachment> attachmentList;

    public TextMessage() {
    }

    public TextMessage(Long id) {
        this.id = id;
    }

    public TextMessage(Long id, long dialogId, String dialogName, int dialogType, String dialogSystemId, String dialogSystemName, Long senderId, String senderName, int senderType, String subject, String text, java.util.Date date, boolean read, int sendStatus, String errorMessage, Integer requestId, String searcher, long subscriberId) {
        this.id = id;
        this.dialogId = dialogId;
        this.dialogName = dialogName;
        this.dialogType = dialogType;
        this.dialogSystemId = dialogSystemId;
        this.dialogSystemName = dialogSystemName;
        this.senderId = senderId;
        this.senderName = senderName;
        this.senderType = senderType;
        this.subject = subject;
        this.text = text;
        this.date = date;
        this.read = read;
        this.sendStatus = sendStatus;
        this.errorMessage = errorMessage;
        this.requestId = requestId;
        this.searcher = searcher;
        this.subscriberId = subscriberId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Stores the session that getAttachmentList needs to reach the attachment DAO.
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDialogId() {
        return dialogId;
    }

    public void setDialogId(long dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public String getDialogSystemId() {
        return dialogSystemId;
    }

    public void setDialogSystemId(String dialogSystemId) {
        this.dialogSystemId = dialogSystemId;
    }

    public String getDialogSystemName() {
        return dialogSystemName;
    }

    public void setDialogSystemName(String dialogSystemName) {
        this.dialogSystemName = dialogSystemName;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

    public long getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(long subscriberId) {
        this.subscriberId = subscriberId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Attachment> getAttachmentList() {
        // Fast path: once the list is stored, callers get it without querying or locking.
        if (attachmentList == null) {
            // Fails when __setDaoSession was never called, since no DAO can then be reached.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttachmentDao targetDao = daoSession.getAttachmentDao();
            // The query runs before the lock is taken, so two threads may both query. The locked
            // block below keeps whichever list was stored first.
            List<Attachment> attachmentListNew = targetDao._queryTextMessage_AttachmentList(id);
            synchronized (this) {
                // Rechecking under the lock makes every caller end up with the same list instance
                // once one is stored.
                if(attachmentList == null) {
                    attachmentList = attachmentListNew;
                }
            }
        }
        // This is the cached list itself, so adding or removing items in it changes what later
        // calls return until resetAttachmentList.
        return attachmentList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAttachmentList() {
        // Locks on this, as the assignment in getAttachmentList does, so a reset and a store
        // cannot run at the same time.
        attachmentList = null;
    }

}
