/*
 * Shared database codes: message delivery statuses 0 to 4, the intercom group's system id, which
 * Subscriber compares case-insensitively so that group keeps the dispatcher colour, and GPS
 * validity codes that Subscriber compares with a radio's validity.
 */
package com.ralsaren.android.core.database.util;

/**
 * Constants for the database
 */

public class DatabaseContstants {

    public static final int MSG_NO_STATUS = 0;
    public static final int MSG_ATTEMPTED = 1;
    public static final int MSG_SENT = 2;
    public static final int MSG_DELIVERED = 3;
    public static final int MSG_ERROR = 4;

    public static final String GROUP_SYSTEM_ID_INTERCOM = "23AF51C6-540D-4219-B7B7-1106A5040EE1";

    public static final int GPS_NONE = 0;
    public static final int GPS_OK = 1;
    public static final int GPS_VOID = 2;

    private DatabaseContstants() {
    }
}
