/*
 * Holds an attachment's id and file name, and converts them to and from the single text form id
 * "name". The String constructor splits that text with PATTERN and toString rebuilds it. The
 * parcel creator feeds the parcelled text back through the same constructor, so a value survives a
 * parcel only if its text matches the pattern.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file attached to a text: its id and quoted file name, e.g.
 * 6c1f0b6e-2a57-4f0e-9d4b-1b0e4c7f2a11 "photo.jpg".
 */
public class Attachment extends AttributeType {

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in.readString());
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * The id runs up to the first space and may hold no whitespace. The name group is greedy, so
     * it runs to the last quote: for a name with quotes inside, x "a"b" gives id x and name a"b.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\S+) \"(.*)\"$");

    private final String mId;
    private final String mName;

    public Attachment(String id, String name) {
        mId = id;
        mName = name;
    }

    public Attachment(String value) {
        // Text of any other shape, such as a missing space after the id or a missing closing
        // quote, throws IllegalArgumentException carrying that text.
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches())
            throw new IllegalArgumentException(value);
        mId = matcher.group(1);
        mName = matcher.group(2);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mId + " \"" + mName + "\"";
    }
}
