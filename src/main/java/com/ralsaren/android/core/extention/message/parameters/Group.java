/*
 * Parses a roster talk group from groupId "name" systemId "systemName", writes it back in the same
 * layout, and maps it to a database Group row. The row is marked as a dispatch group when its
 * system id is the intercom system's. Parcels hold the text and rebuild through the String
 * constructor.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.database.util.DatabaseContstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A talk group of the roster: group id, quoted name, system id and quoted system name, e.g.
 * 1 "Group 1" 00000000-0000-0000-0000-000000000001 "System 1".
 */
public class Group extends AttributeType {

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in.readString());
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * The name group is lazy, so it ends at the first quote after which a space, a run without
     * spaces and a quoted rest can follow. The system name is greedy to the last quote. For 1 "A"
     * 7 "B" this gives name A, system id 7 and system name B. For a name such as A" x "B, the text
     * splits early, giving name A and system id x.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\d+) \"(.*?)\" (\\S+) \"(.*)\"$");

    private final long mGroupId;
    private final String mName;
    private final String mSystemId;
    private final String mSystemName;

    public Group(long groupId, String name, String systemId, String systemName) {
        mGroupId = groupId;
        mName = name;
        mSystemId = systemId;
        mSystemName = systemName;
    }

    public Group(String value) {
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches())
            throw new IllegalArgumentException(value);
        // Only digits reach this call, but a run longer than a long holds throws
        // NumberFormatException.
        mGroupId = Long.parseLong(matcher.group(1));
        mName = matcher.group(2);
        mSystemId = matcher.group(3);
        mSystemName = matcher.group(4);
    }

    /**
     * The intercom system's groups are the dispatch groups.
     */
    public com.ralsaren.android.core.database.Group buildDatabaseEntity() {
        // The intercom check ignores case, so the system id matches the intercom constant in any
        // letter case. The first and last arguments of the row are null.
        return new com.ralsaren.android.core.database.Group(null, mGroupId, mName,
                DatabaseContstants.GROUP_SYSTEM_ID_INTERCOM.equalsIgnoreCase(mSystemId), mSystemId, mSystemName, null);
    }

    @Override
    public String toString() {
        return mGroupId + " \"" + mName + "\" " + mSystemId + " \"" + mSystemName + "\"";
    }
}
