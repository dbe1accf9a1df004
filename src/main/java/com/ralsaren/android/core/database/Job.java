/*
 * Holds one job's values as a plain entity with getters and setters only, and does no checks of
 * its own.
 */
package com.ralsaren.android.core.database;

/**
 * Job entity: a job that the dispatcher sent as a text whose subject carries its tag; the status is a JobStatus name.
 */
public class Job {
    /**
     * A nullable Long, so a job that has not been saved can have no id.
     */
    private Long id;
    private String tag;
    private String status;
    private String text;
    /**
     * A plain int with no range check here.
     */
    private int priority;
    /**
     * date and deadline may both be null; nothing in this class requires either.
     */
    private java.util.Date date;
    private java.util.Date deadline;
    /**
     * Starts false for a Job made with the empty or id-only constructor.
     */
    private boolean read;
    private String searcher;

    public Job() {
    }

    public Job(Long id) {
        this.id = id;
    }

    public Job(Long id, String tag, String status, String text, int priority, java.util.Date date, java.util.Date deadline, boolean read, String searcher) {
        this.id = id;
        this.tag = tag;
        this.status = status;
        this.text = text;
        this.priority = priority;
        this.date = date;
        this.deadline = deadline;
        this.read = read;
        this.searcher = searcher;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public java.util.Date getDeadline() {
        return deadline;
    }

    public void setDeadline(java.util.Date deadline) {
        this.deadline = deadline;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

}
