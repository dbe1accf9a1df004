/*
 * Identifies a message or call party as an immutable Parcelable value made of an id, a type code,
 * an optional system id and a name. Factory methods build one from a radio, dispatcher, group or
 * one side of a text message, and return null for null input; type codes convert to and from their
 * names. Colours come from app resources. A group hashes its UUID-shaped system id into one of
 * four group colours, and a radio is coloured by alarm, online and GPS state read from the
 * database. Dispatchers share one colour, and every other type gets the unknown colour.
 */
package com.ralsaren.android.core.database.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.TextMessage;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Subscriber implements Parcelable {
    /**
     * Type codes are stored as ints and paired with names. getTypeName and getTypeFromName map
     * between the two, and any value they do not match, such as the int 7, goes to the unknown
     * pair.
     */
    public static final int TYPE_UNKNOWN = 3;
    public static final String TYPE_NAME_UNKNOWN = "unknown";
    public static final int TYPE_GROUP = 0;
    public static final String TYPE_NAME_GROUP = "group";
    public static final int TYPE_RADIO = 1;
    public static final String TYPE_NAME_RADIO = "radio";
    public static final int TYPE_DISPATCHER = 2;
    public static final String TYPE_NAME_DISPATCHER = "dispatcher";
    public static final int TYPE_LOCAL = 4;
    public static final String TYPE_NAME_LOCAL = "local";

    /**
     * These shared instances use id 0 with a null system id and name. Because equals compares
     * values, any Subscriber built with the same four fields equals them.
     */
    public static final Subscriber ALL_DISPATCHERS = new Subscriber(0, TYPE_DISPATCHER, null, null);
    public static final Subscriber RADIO_SERVER = new Subscriber(0, TYPE_UNKNOWN, null, null);
    public static final Subscriber LOCAL = new Subscriber(0, TYPE_LOCAL, null, null);

    private final long mId;
    private final int mType;
    private final String mSystemId;
    private final String mName;

    public Subscriber(long id, int type, String systemId, String name) {
        mId = id;
        mType = type;
        mSystemId = systemId;
        mName = name;
    }

    /**
     * Fields are read in the order writeToParcel writes them: long id, int type, system id, then
     * name. Changing one order without the other misreads every field.
     */
    public Subscriber(Parcel p) {
        mId = p.readLong();
        mType = p.readInt();
        mSystemId = p.readString();
        mName = p.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mId);
        parcel.writeInt(mType);
        parcel.writeString(mSystemId);
        parcel.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRadio() {
        return mType == TYPE_RADIO;
    }

    public boolean isGroup() {
        return mType == TYPE_GROUP;
    }

    public boolean isDispatcher() {
        return mType == TYPE_DISPATCHER;
    }

    public boolean isUnknown() {
        return mType == TYPE_UNKNOWN;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getSystemId() {
        return mSystemId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Groups are coloured by system id and dispatchers get the fixed dispatcher colour. Radios use
     * the current database record for mId, or the unknown colour when there is no record. Every
     * other type, local included, gets the unknown colour.
     */
    public int getColor(Context context) {

        int color;

        if (isGroup()) {
            color = getColor(context, mSystemId);
        } else if (isDispatcher()) {
            color = getColorDispatcher(context);
        } else if (isRadio()) {

            Radio radio = DatabaseHelper.get(context).getRadio(mId);

            color = (radio == null) ?
                    getColorUnknown(context) : getColor(context, radio);

        } else {
            // Unknown
            color = getColorUnknown(context);
        }

        return color;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o instanceof Subscriber) {
            Subscriber that = (Subscriber) o;
            // A null system id or name equals only null. All four fields must match, and they are
            // the same fields hashCode mixes.
            result = ((mId == that.mId) &&
                    (mType == that.mType) &&
                    ((mSystemId == null) ? that.mSystemId == null : mSystemId.equals(that.mSystemId)) &&
                    ((mName == null) ? that.mName == null : mName.equals(that.mName)));
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The 64-bit id is folded into 32 bits by XOR of its halves, then type, system id and name
        // are mixed in with multiplier 31, so equal subscribers hash alike.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + mType;
        result = 31 * result + ((mSystemId != null) ? mSystemId.hashCode() : 0);
        result = 31 * result + ((mName != null) ? mName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Subscriber{" +
                "id=" + mId +
                ", type=" + getTypeName(mType) +
                ", systemId='" + mSystemId + '\'' +
                ", name='" + mName + '\'' +
                '}';
    }

    public static Subscriber fromRadio(Radio radio) {
        return radio != null ? new Subscriber(radio.getId(), TYPE_RADIO, null, radio.getDisplayName()) : null;
    }

    public static Subscriber fromDispatcher(Dispatcher dispatcher) {
        return (dispatcher != null) ? new Subscriber(dispatcher.getId(), TYPE_DISPATCHER, null, dispatcher.getDisplayName()) : null;
    }

    public static Subscriber fromGroup(Group group) {
        return group != null ? new Subscriber(group.getGroupId(), TYPE_GROUP, group.getSystemId(), group.getName()) : null;
    }

    public static Subscriber fromTextMessageTarget(TextMessage textMessage) {
        return textMessage != null ? new Subscriber(textMessage.getDialogId(), textMessage.getDialogType(), textMessage.getDialogSystemId(), textMessage.getDialogName()) : null;
    }

    /**
     * Unlike the target side, which keeps the dialog's type and system id, the source side is
     * built with a null system id.
     */
    public static Subscriber fromTextMessageSource(TextMessage textMessage) {
        return textMessage != null ? new Subscriber(textMessage.getSenderId(), textMessage.getSenderType(), null, textMessage.getSenderName()) : null;
    }

    public static String getTypeName(int type) {
        String typeName;
        switch (type) {
            case TYPE_RADIO:
                typeName = TYPE_NAME_RADIO;
                break;
            case TYPE_GROUP:
                typeName = TYPE_NAME_GROUP;
                break;
            case TYPE_DISPATCHER:
                typeName = TYPE_NAME_DISPATCHER;
                break;
            case TYPE_LOCAL:
                typeName = TYPE_NAME_LOCAL;
                break;
            case TYPE_UNKNOWN:
            default:
                typeName = TYPE_NAME_UNKNOWN;
                break;
        }
        return typeName;
    }

    /**
     * typeName must be non-null, because a switch on a null String throws NullPointerException.
     * Names that do not match, such as "Radio" with a capital letter, map to TYPE_UNKNOWN.
     */
    public static int getTypeFromName(String typeName) {
        int type;
        switch (typeName) {
            case TYPE_NAME_RADIO:
                type = TYPE_RADIO;
                break;
            case TYPE_NAME_GROUP:
                type = TYPE_GROUP;
                break;
            case TYPE_NAME_DISPATCHER:
                type = TYPE_DISPATCHER;
                break;
            case TYPE_NAME_LOCAL:
                type = TYPE_LOCAL;
                break;
            case TYPE_NAME_UNKNOWN:
            default:
                type = TYPE_UNKNOWN;
                break;
        }
        return type;
    }

    @SuppressWarnings("deprecation")
    public static int getColorUnknown(@NonNull Context context) {
        return context.getResources().getColor(R.color.unknown_subscriber);
    }

    @SuppressWarnings("deprecation")
    public static int getColorDispatcher(@NonNull Context context) {
        return context.getResources().getColor(R.color.dispatcher);
    }

    /**
     * Alarm takes priority over online state. An online radio is coloured by GPS validity, with
     * GPS_NONE or any other value getting radio_no_gps. An offline radio gets radio_offline
     * whatever its GPS state.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(@NonNull Context context, @NonNull Radio radio) {

        int color;

        if (radio.getAlarm()) {
            color = context.getResources().getColor(R.color.alarm);
        } else if (radio.getOnline()) {  // radio online, color according gps state

            if (radio.getValidity() == DatabaseContstants.GPS_OK) {
                color = context.getResources().getColor(R.color.radio_gps_ok);
            } else if (radio.getValidity() == DatabaseContstants.GPS_VOID) {
                color = context.getResources().getColor(R.color.radio_gps_void);
            } else {
                color = context.getResources().getColor(R.color.radio_no_gps);
            }
        } else {
            color = context.getResources().getColor(R.color.radio_offline);
        }
        return color;
    }

    @SuppressWarnings("deprecation")
    public static int getColor(@NonNull Context context, @NonNull Group group) {
        return getColor(context, group.getSystemId());
    }

    /**
     * systemId must be non-null, since it is lowercased. Example: a UUID-shaped id whose hash is
     * -6 gives -2 from getColorIdBySystemId, Math.abs makes that 2, and group3 is used.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(@NonNull Context context, @NonNull String systemId) {
        int parseColorGr1 = context.getResources().getColor(R.color.group1);
        int parseColorGr2 = context.getResources().getColor(R.color.group2);
        int parseColorGr3 = context.getResources().getColor(R.color.group3);
        int parseColorGr4 = context.getResources().getColor(R.color.group4);
        int parseColorDis = context.getResources().getColor(R.color.dispatcher);

        int color_id = getColorIdBySystemId(systemId);
        int result = parseColorDis;

        // The intercom group keeps the dispatcher color, other groups get one of four group colors
        if (!DatabaseContstants.GROUP_SYSTEM_ID_INTERCOM.toLowerCase(Locale.ENGLISH).equals(systemId.toLowerCase(Locale.ENGLISH))) {
            if (Math.abs(color_id) == 0) {
                result = parseColorGr1;
            } else if (Math.abs(color_id) == 1) {
                result = parseColorGr2;
            } else if (Math.abs(color_id) == 2) {
                result = parseColorGr3;
            } else {
                result = parseColorGr4;
            }
        }

        return result;
    }

    private static boolean isColor(String colorVal) {
        Pattern pattern = Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})");
        Matcher matcher = pattern.matcher(colorVal);
        return matcher.matches();
    }

    private static int getColorIdBySystemId(String systemId) {
        // Default returned when the system id fails the check below; it is -1, so the caller
        // gives the second group color.
        int result = Color.parseColor("#ffffff");

        // UUID.fromString throws IllegalArgumentException on other text, so only a system id
        // shaped as a UUID is hashed.
        if (!TextUtils.isEmpty(systemId) && systemId.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            UUID systemID = UUID.fromString(systemId);
            int color_hash = systemID.hashCode();
            // Java's remainder keeps the sign of the hash, so this yields -3 to 3, which is why
            // the caller takes Math.abs.
            result = color_hash % 4;
        }

        return result;
    }

    /**
     * CREATOR rebuilds a Subscriber from a Parcel through the Parcel constructor, which lets it
     * travel in Intent extras such as those TrboAudioCall broadcasts.
     */
    public static final Parcelable.Creator<Subscriber> CREATOR
            = new Parcelable.Creator<Subscriber>() {

        @Override
        public Subscriber createFromParcel(Parcel in) {
            return new Subscriber(in);
        }

        @Override
        public Subscriber[] newArray(int size) {
            return new Subscriber[size];
        }
    };
}
