/*
 * Plain entity holding one talk group's values, filled and read by GroupDao through its full
 * constructor and getters; it does no checks of its own.
 */
package com.ralsaren.android.core.database;

/**
 * Group entity: a talk group of a radio system; the row id is local, the group id and system id are the server's.
 */
public class Group {
    /**
     * Local row key: null until GroupDao inserts the row and writes the rowid back.
     */
    private Long id;
    private long groupId;
    private String name;
    /**
     * GroupDao stores this as 1 or 0.
     */
    private boolean dispatchGroup;
    /**
     * A String, unlike the numeric groupId. The schema requires both, while systemName may be
     * null.
     */
    private String systemId;
    private String systemName;
    private String searcher;

    public Group() {
    }

    public Group(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order GroupDao reads, from 0 (id) through 6
     * (searcher).
     */
    public Group(Long id, long groupId, String name, boolean dispatchGroup, String systemId, String systemName, String searcher) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.dispatchGroup = dispatchGroup;
        this.systemId = systemId;
        this.systemName = systemName;
        this.searcher = searcher;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDispatchGroup() {
        return dispatchGroup;
    }

    public void setDispatchGroup(boolean dispatchGroup) {
        this.dispatchGroup = dispatchGroup;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

}
