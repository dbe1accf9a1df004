/*
 * Maps Attachment objects to the ATTACHMENT SQLite table for the greenDAO framework. Properties
 * fixes each field's column index and name. createTable builds the table with those columns in
 * that order, bindValues writes an entity into an insert or update statement, and readKey and the
 * readEntity methods turn a cursor row back into an entity, all with the same 0 to 9 ordering.
 * AbstractDao drives these hooks and calls updateKeyAfterInsert so that a saved entity learns its
 * new row id. The one custom query lists a text message's attachments; it is built once per DAO
 * and reused per thread.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "ATTACHMENT".
*/
public class AttachmentDao extends AbstractDao<Attachment, Long> {

    public static final String TABLENAME = "ATTACHMENT";

    /**
     * Properties of entity Attachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is its column position: bindValues binds it at ordinal+1 and the
         * read methods fetch it at offset+ordinal, so reordering here without changing those
         * methods breaks the mapping.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AttachId = new Property(1, String.class, "attachId", false, "ATTACH_ID");
        public final static Property AttachName = new Property(2, String.class, "attachName", false, "ATTACH_NAME");
        public final static Property Transferred = new Property(3, boolean.class, "transferred", false, "TRANSFERRED");
        public final static Property Outgoing = new Property(4, boolean.class, "outgoing", false, "OUTGOING");
        public final static Property Path = new Property(5, String.class, "path", false, "PATH");
        public final static Property AttemptsCount = new Property(6, short.class, "attemptsCount", false, "ATTEMPTS_COUNT");
        public final static Property TransferManually = new Property(7, boolean.class, "transferManually", false, "TRANSFER_MANUALLY");
        public final static Property ShouldCompress = new Property(8, boolean.class, "shouldCompress", false, "SHOULD_COMPRESS");
        public final static Property TextMessageId = new Property(9, long.class, "textMessageId", false, "TEXT_MESSAGE_ID");
    }

    /**
     * Built lazily on first use by _queryTextMessage_AttachmentList and shared after that, guarded
     * by this DAO's monitor.
     */
    private Query<Attachment> textMessage_AttachmentListQuery;

    public AttachmentDao(DaoConfig config) {
        super(config);
    }
    
    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists, so
        // callers can run it against an existing database without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ATTACH_ID\" TEXT UNIQUE ," + // 1: attachId
                "\"ATTACH_NAME\" TEXT NOT NULL ," + // 2: attachName
                "\"TRANSFERRED\" INTEGER NOT NULL ," + // 3: transferred
                "\"OUTGOING\" INTEGER NOT NULL ," + // 4: outgoing
                "\"PATH\" TEXT," + // 5: path
                "\"ATTEMPTS_COUNT\" INTEGER NOT NULL ," + // 6: attemptsCount
                "\"TRANSFER_MANUALLY\" INTEGER NOT NULL ," + // 7: transferManually
                "\"SHOULD_COMPRESS\" INTEGER NOT NULL ," + // 8: shouldCompress
                "\"TEXT_MESSAGE_ID\" INTEGER NOT NULL );"); // 9: textMessageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ATTACHMENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity) {
        // The statement is reused between entities, so old bindings must be cleared. Otherwise a
        // null field skipped below would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        // Parameter indexes are 1-based, one above the Property ordinal: id binds at 1 and
        // textMessageId at 10. A null id is left unbound so that SQLite assigns the next
        // AUTOINCREMENT value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String attachId = entity.getAttachId();
        if (attachId != null) {
            stmt.bindString(2, attachId);
        }
        // Bound without a null check, so attachName must be set before saving.
        stmt.bindString(3, entity.getAttachName());
        // Booleans are stored as 1 or 0, and readEntity turns any nonzero value back into true.
        stmt.bindLong(4, entity.getTransferred() ? 1L: 0L);
        stmt.bindLong(5, entity.getOutgoing() ? 1L: 0L);
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
        stmt.bindLong(7, entity.getAttemptsCount());
        stmt.bindLong(8, entity.getTransferManually() ? 1L: 0L);
        stmt.bindLong(9, entity.getShouldCompress() ? 1L: 0L);
        stmt.bindLong(10, entity.getTextMessageId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column. The offset lets the row start partway through a wider cursor:
        // with offset 3, id is column 3 and textMessageId is column 12.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        Attachment entity = new Attachment(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // attachId
            cursor.getString(offset + 2), // attachName
            cursor.getShort(offset + 3) != 0, // transferred
            cursor.getShort(offset + 4) != 0, // outgoing
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // path
            cursor.getShort(offset + 6), // attemptsCount
            cursor.getShort(offset + 7) != 0, // transferManually
            cursor.getShort(offset + 8) != 0, // shouldCompress
            cursor.getLong(offset + 9) // textMessageId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        // Refills an existing instance in place, with the same column mapping as the constructing
        // overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAttachId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAttachName(cursor.getString(offset + 2));
        entity.setTransferred(cursor.getShort(offset + 3) != 0);
        entity.setOutgoing(cursor.getShort(offset + 4) != 0);
        entity.setPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAttemptsCount(cursor.getShort(offset + 6));
        entity.setTransferManually(cursor.getShort(offset + 7) != 0);
        entity.setShouldCompress(cursor.getShort(offset + 8) != 0);
        entity.setTextMessageId(cursor.getLong(offset + 9));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Attachment entity, long rowId) {
        // Stores the row id the database assigned on the entity, so later updates and deletes find
        // its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Attachment entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query returning the attachments of the given text message. */
    public List<Attachment> _queryTextMessage_AttachmentList(long textMessageId) {
        synchronized (this) {
            // The check and the build both run under the lock, so two threads racing on first use
            // cannot both build the query.
            if (textMessage_AttachmentListQuery == null) {
                QueryBuilder<Attachment> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which setParameter below replaces on
                // every call.
                queryBuilder.where(Properties.TextMessageId.eq(null));
                textMessage_AttachmentListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own Query copy, so setting the parameter here does not disturb a
        // list call running on another thread. For textMessageId 42 this runs WHERE
        // TEXT_MESSAGE_ID = 42 and returns an empty list when no attachment matches.
        Query<Attachment> query = textMessage_AttachmentListQuery.forCurrentThread();
        query.setParameter(0, textMessageId);
        return query.list();
    }

}
