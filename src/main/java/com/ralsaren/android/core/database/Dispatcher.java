/*
 * Plain greenDAO entity for one row of the dispatchers table, filled and read by DispatcherDao
 * through its constructor and getters.
 */
package com.ralsaren.android.core.database;

/**
 * Dispatcher entity: a dispatcher console that the server announces; the id is the server's.
 */
public class Dispatcher {
    /**
     * Primitive, so it can never be null; the table has no AUTOINCREMENT, and every insert binds
     * this value as _id.
     */
    private long id;
    private String displayName;
    private String searcher;

    public Dispatcher() {
    }

    public Dispatcher(long id) {
        this.id = id;
    }

    public Dispatcher(long id, String displayName, String searcher) {
        this.id = id;
        this.displayName = displayName;
        this.searcher = searcher;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

}
