/*
 * Maps TextMessage entities to rows of the text_messages table on top of the greenDAO base class.
 * createTable and dropTable manage the schema, bindValues writes an entity's 18 fields into a
 * prepared statement, and the two readEntity methods turn a cursor row back into fields. All of
 * these rely on one column order, which is the ordinal of each Properties entry. Adding or moving
 * a column therefore means changing Properties, the CREATE statement, the bind indexes and the
 * cursor offsets together. attachEntity hands this DAO's session to each entity it attaches.
 */
package com.ralsaren.android.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "text_messages".
*/
public class TextMessageDao extends AbstractDao<TextMessage, Long> {

    /**
     * The CREATE and DROP statements below repeat this literal instead of using the field, so
     * renaming the table means changing all three.
     */
    public static final String TABLENAME = "text_messages";

    /**
     * Properties of entity TextMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the cursor offset used in readEntity and is one less than the bind
         * index in bindValues. Id is the only key and maps to the column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Primitive types here (long, int, boolean) match NOT NULL columns, while wrapper types
         * and String match columns that may hold NULL.
         */
        public final static Property DialogId = new Property(1, long.class, "dialogId", false, "DIALOG_ID");
        public final static Property DialogName = new Property(2, String.class, "dialogName", false, "DIALOG_NAME");
        public final static Property DialogType = new Property(3, int.class, "dialogType", false, "DIALOG_TYPE");
        public final static Property DialogSystemId = new Property(4, String.class, "dialogSystemId", false, "DIALOG_SYSTEM_ID");
        public final static Property DialogSystemName = new Property(5, String.class, "dialogSystemName", false, "DIALOG_SYSTEM_NAME");
        /**
         * A Long, unlike DialogId, because SENDER_ID may be NULL.
         */
        public final static Property SenderId = new Property(6, Long.class, "senderId", false, "SENDER_ID");
        public final static Property SenderName = new Property(7, String.class, "senderName", false, "SENDER_NAME");
        public final static Property SenderType = new Property(8, int.class, "senderType", false, "SENDER_TYPE");
        public final static Property Subject = new Property(9, String.class, "subject", false, "SUBJECT");
        public final static Property Text = new Property(10, String.class, "text", false, "TEXT");
        /**
         * Stored as an INTEGER holding epoch milliseconds.
         */
        public final static Property Date = new Property(11, java.util.Date.class, "date", false, "DATE");
        /**
         * Stored as 1 or 0.
         */
        public final static Property Read = new Property(12, boolean.class, "read", false, "READ");
        public final static Property SendStatus = new Property(13, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property ErrorMessage = new Property(14, String.class, "errorMessage", false, "ERROR_MESSAGE");
        /**
         * REQUEST_ID is UNIQUE, so two rows cannot share a request id, but SQLite still allows any
         * number of rows with NULL.
         */
        public final static Property RequestId = new Property(15, Integer.class, "requestId", false, "REQUEST_ID");
        public final static Property Searcher = new Property(16, String.class, "searcher", false, "SEARCHER");
        /**
         * Created NOT NULL with no default, so every insert must bind it.
         */
        public final static Property SubscriberId = new Property(17, long.class, "subscriberId", false, "SUBSCRIBER_ID");
    }

    /**
     * Null when the one-argument constructor was used, in which case attachEntity passes null on
     * to the entity.
     */
    private DaoSession daoSession;


    public TextMessageDao(DaoConfig config) {
        super(config);
    }
    
    public TextMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement starts "CREATE TABLE IF NOT EXISTS ", so running it
        // on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is an INTEGER PRIMARY KEY AUTOINCREMENT, so it is the rowid, and an insert with no
        // id gets a new value that is never reused.
        db.execSQL("CREATE TABLE " + constraint + "\"text_messages\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DIALOG_ID\" INTEGER NOT NULL ," + // 1: dialogId
                "\"DIALOG_NAME\" TEXT," + // 2: dialogName
                "\"DIALOG_TYPE\" INTEGER NOT NULL ," + // 3: dialogType
                "\"DIALOG_SYSTEM_ID\" TEXT," + // 4: dialogSystemId
                "\"DIALOG_SYSTEM_NAME\" TEXT," + // 5: dialogSystemName
                "\"SENDER_ID\" INTEGER," + // 6: senderId
                "\"SENDER_NAME\" TEXT," + // 7: senderName
                "\"SENDER_TYPE\" INTEGER NOT NULL ," + // 8: senderType
                "\"SUBJECT\" TEXT," + // 9: subject
                "\"TEXT\" TEXT," + // 10: text
                "\"DATE\" INTEGER," + // 11: date
                "\"READ\" INTEGER NOT NULL ," + // 12: read
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 13: sendStatus
                "\"ERROR_MESSAGE\" TEXT," + // 14: errorMessage
                "\"REQUEST_ID\" INTEGER UNIQUE ," + // 15: requestId
                "\"SEARCHER\" TEXT," + // 16: searcher
                "\"SUBSCRIBER_ID\" INTEGER NOT NULL );"); // 17: subscriberId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"text_messages\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TextMessage entity) {
        // The statement is reused from one entity to the next. Clearing first makes every column
        // skipped below for a null value bind as NULL, instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        // A null id is left unbound, so the column gets NULL and SQLite assigns the next id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are 1-based, one more than the Properties ordinal.
        stmt.bindLong(2, entity.getDialogId());
 
        String dialogName = entity.getDialogName();
        if (dialogName != null) {
            stmt.bindString(3, dialogName);
        }
        stmt.bindLong(4, entity.getDialogType());
 
        String dialogSystemId = entity.getDialogSystemId();
        if (dialogSystemId != null) {
            stmt.bindString(5, dialogSystemId);
        }
 
        String dialogSystemName = entity.getDialogSystemName();
        if (dialogSystemName != null) {
            stmt.bindString(6, dialogSystemName);
        }
 
        Long senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindLong(7, senderId);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(8, senderName);
        }
        stmt.bindLong(9, entity.getSenderType());
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(10, subject);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(11, text);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // getTime gives milliseconds since the epoch, the same value readEntity passes back to
            // the Date constructor.
            stmt.bindLong(12, date.getTime());
        }
        // true binds 1 and false binds 0, while readEntity treats any non-zero value as true.
        stmt.bindLong(13, entity.getRead() ? 1L: 0L);
        stmt.bindLong(14, entity.getSendStatus());
 
        String errorMessage = entity.getErrorMessage();
        if (errorMessage != null) {
            stmt.bindString(15, errorMessage);
        }
 
        Integer requestId = entity.getRequestId();
        if (requestId != null) {
            stmt.bindLong(16, requestId);
        }
 
        String searcher = entity.getSearcher();
        if (searcher != null) {
            stmt.bindString(17, searcher);
        }
        stmt.bindLong(18, entity.getSubscriberId());
    }

    @Override
    protected void attachEntity(TextMessage entity) {
        // The base class attaches the entity first, then the entity receives this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id, the first of this table's columns; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TextMessage readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this table's first column, so rows where these columns do
        // not start at index 0 read the same way. Each nullable column is checked with isNull
        // first, so that NULL becomes null rather than a number.
        TextMessage entity = new TextMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // dialogId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // dialogName
            cursor.getInt(offset + 3), // dialogType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dialogSystemId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dialogSystemName
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // senderId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // senderName
            cursor.getInt(offset + 8), // senderType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subject
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // text
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // date
            cursor.getShort(offset + 12) != 0, // read
            cursor.getInt(offset + 13), // sendStatus
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // errorMessage
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // requestId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // searcher
            cursor.getLong(offset + 17) // subscriberId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TextMessage entity, int offset) {
        // Overwrites every field of an existing entity from the row, and sets id to null when _id
        // is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDialogId(cursor.getLong(offset + 1));
        entity.setDialogName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDialogType(cursor.getInt(offset + 3));
        entity.setDialogSystemId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDialogSystemName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSenderId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setSenderName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSenderType(cursor.getInt(offset + 8));
        entity.setSubject(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setText(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDate(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setRead(cursor.getShort(offset + 12) != 0);
        entity.setSendStatus(cursor.getInt(offset + 13));
        entity.setErrorMessage(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRequestId(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setSearcher(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSubscriberId(cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TextMessage entity, long rowId) {
        // The row id returned by the insert is the value of _id, because _id is the INTEGER
        // PRIMARY KEY. It is stored on the entity and returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TextMessage entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        // Entities here have setters, which the in-place readEntity uses, and this reports them as
        // updateable.
        return true;
    }
    
}
