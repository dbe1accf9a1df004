/*
 * Protocol version numbers; TrboManager starts at VERSION_ACTUAL.
 */
package com.ralsaren.android.core;

public class TrboProtocolVersion {
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_ACTUAL = VERSION_2;
}
