/*
 * Holds one row of the ATTACHMENT table as a mutable bean. AttachmentDao copies each field into a
 * column on insert or update, and rebuilds instances from cursor rows through the full constructor
 * or the setters. Each attachment belongs to a text message through textMessageId, which is the
 * value AttachmentDao filters on when it lists a message's attachments.
 */
package com.ralsaren.android.core.database;

public class Attachment {
    /**
     * Null until the row is inserted, so SQLite assigns one through AUTOINCREMENT; AttachmentDao
     * then writes the new row id back here.
     */
    private Long id;
    /**
     * Optional, but its column is UNIQUE, so two stored attachments cannot share the same non-null
     * value.
     */
    private String attachId;
    /**
     * Must not be null when saved, because AttachmentDao binds it unconditionally into a NOT NULL
     * column.
     */
    private String attachName;
    private boolean transferred;
    private boolean outgoing;
    private String path;
    /**
     * Stored as an INTEGER through bindLong and read back with getShort.
     */
    private short attemptsCount;
    private boolean transferManually;
    private boolean shouldCompress;
    /**
     * Links the attachment to its text message; AttachmentDao._queryTextMessage_AttachmentList
     * selects rows by this value.
     */
    private long textMessageId;

    public Attachment() {
    }

    public Attachment(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order AttachmentDao reads, from index 0 for id through 9
     * for textMessageId.
     */
    public Attachment(Long id, String attachId, String attachName, boolean transferred, boolean outgoing, String path, short attemptsCount, boolean transferManually, boolean shouldCompress, long textMessageId) {
        this.id = id;
        this.attachId = attachId;
        this.attachName = attachName;
        this.transferred = transferred;
        this.outgoing = outgoing;
        this.path = path;
        this.attemptsCount = attemptsCount;
        this.transferManually = transferManually;
        this.shouldCompress = shouldCompress;
        this.textMessageId = textMessageId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public boolean getTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public boolean getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public short getAttemptsCount() {
        return attemptsCount;
    }

    public void setAttemptsCount(short attemptsCount) {
        this.attemptsCount = attemptsCount;
    }

    public boolean getTransferManually() {
        return transferManually;
    }

    public void setTransferManually(boolean transferManually) {
        this.transferManually = transferManually;
    }

    public boolean getShouldCompress() {
        return shouldCompress;
    }

    public void setShouldCompress(boolean shouldCompress) {
        this.shouldCompress = shouldCompress;
    }

    public long getTextMessageId() {
        return textMessageId;
    }

    public void setTextMessageId(long textMessageId) {
        this.textMessageId = textMessageId;
    }

}
