package com.ns.sip.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.MatrixCursor;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.AbstractDao;

/**
 * Reads rows for greenDAO entities from an XML resource. Each element whose name is the table of
 * one of the given DAOs is one row; its attributes are the row's columns by column name (a date
 * column in milliseconds, a boolean as 0 or 1), and a missing attribute is NULL. The DAO itself
 * turns the row into its entity, so the values mean what they mean in the database.
 */
public final class GreenDaoXML {

    private GreenDaoXML() {
    }

    /**
     * Returns one entity per matching element, in document order. Elements that match no DAO are
     * skipped, but their children are still read.
     */
    public static List<Object> read(Resources res, int resId, AbstractDao<?, ?>... daos) throws Exception {
        List<Object> result = new ArrayList<>();
        XmlResourceParser parser = res.getXml(resId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                // Each element is checked against every DAO, so DAOs sharing a table name would
                // each add an entity for it.
                for (AbstractDao<?, ?> dao : daos) {
                    if (dao.getTablename().equals(parser.getName())) {
                        String[] columns = dao.getAllColumns();
                        // The values are placed in the DAO's own column order, so readEntity can
                        // read the one-row cursor from offset 0.
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++)
                            row[i] = parser.getAttributeValue(null, columns[i]);
                        MatrixCursor cursor = new MatrixCursor(columns, 1);
                        cursor.addRow(row);
                        cursor.moveToFirst();
                        // readEntity is public in every generated DAO, though protected in AbstractDao.
                        result.add(dao.getClass().getMethod("readEntity", android.database.Cursor.class, int.class)
                                .invoke(dao, cursor, 0));
                        cursor.close();
                    }
                }
            }
        } finally {
            // The parser is closed even when a row fails to convert.
            parser.close();
        }
        return result;
    }
}
