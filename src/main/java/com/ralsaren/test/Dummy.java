/*
 * Fills a database with fixed sample groups, radios, direct radio messages and group messages
 * through DatabaseHelper.insert. Records are inserted in dependency order: groups first, then
 * radios built with the returned group ids, then messages built with the returned radio ids.
 * Message times are parsed from text with one shared formatter. The direct messages and the group
 * messages sit in separate try blocks, so a parse failure in one still lets the other run.
 */
package com.ralsaren.test;

import android.graphics.Color;

import com.ralsaren.database.Group;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.Radio;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.util.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Dummy {

    /**
     * Pattern reads hour and minute on a 24-hour clock, then month, day and four-digit year, with
     * English locale rules. It is static, so every call to databaseFillDummy shares this one
     * instance.
     */
    private static SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm MM.dd.yyyy", Locale.ENGLISH);

    /**
     * Inserts without checking for existing rows, so calling it twice inserts every record twice.
     */
    public static void databaseFillDummy(final DatabaseHelper databaseHelper) {
        // Packed ARGB colour ints from red, green and blue components with full alpha, passed as a
        // Group constructor argument.
        int blue = Color.rgb(67, 133, 245);
        int green = Color.rgb(52, 182, 122);
        int gray = Color.rgb(190, 189, 203);
        int yellow = Color.rgb(255, 175, 25);
        int red = Color.rgb(241, 87, 35);

        // The numeric second arguments 0 to 4 differ per group; the null first argument is left to
        // the insert.
        Group allCallGroup = new Group(null, 0, "All Call", gray, "", "");
        Group cleanersGroup = new Group(null, 1, "Cleaners", green,"", "");
        Group securityGroup = new Group(null, 2, "Security", yellow, "", "");
        Group emergencyGroup = new Group(null, 3, "Emergency", red, "", "");
        Group policeGroup = new Group(null, 4, "Police", blue, "", "");

        // The id returned for this group is not kept, so no radio or message below refers to it.
        databaseHelper.insert(allCallGroup);

        // Insert returns a long id, and these ids are passed into the Radio and GroupMessage
        // constructors below, which is why groups are inserted before radios.
        long cleanersGroupId = databaseHelper.insert(cleanersGroup);
        long securityGroupId = databaseHelper.insert(securityGroup);
        long emergencyGroupId = databaseHelper.insert(emergencyGroup);
        long policeGroupId = databaseHelper.insert(policeGroup);

        // The last argument is a group id from above, so several radios can share a group, as
        // radio2 and radio3 both use the cleaners id.
        Radio radio1 = new Radio(72L, "Radio #1", null,59.943401, 30.290127, 0, true, true, false, securityGroupId);
        Radio radio2 = new Radio(513L, "Android #1", null, 59.940543, 30.284119, 0, true, true, false, cleanersGroupId);
        Radio radio3 = new Radio(514L, "Android #2", null, 59.943745, 30.282016, 0, true, true, false, cleanersGroupId);
        Radio radio4 = new Radio(406L, "Operator", null, 59.938350, 30.274205, 0, true, true, false, policeGroupId);

        Radio radio5 = new Radio(414L, "John Doe", null, 50.899068, -1.397667, 0, true, true, false, securityGroupId);
        Radio radio6 = new Radio(410L, "Will Smith", null, 50.896902, -1.370888, 0, true, true, false, emergencyGroupId);
        // Differs from the other radios only in its first boolean argument, which is false here.
        Radio radio7 = new Radio(412L, "Dr. House", null, 50.912491, -1.396723, 0, false, true, false, policeGroupId);

        // Only radios one to five keep their ids, since only those are referenced by messages.
        long radio1Id = databaseHelper.insert(radio1);
        long radio2Id = databaseHelper.insert(radio2);
        long radio3Id = databaseHelper.insert(radio3);
        long radio4Id = databaseHelper.insert(radio4);

        long radio5Id = databaseHelper.insert(radio5);
        // Ids of radio6 and radio7 are discarded; no message refers to them.
        databaseHelper.insert(radio6);
        databaseHelper.insert(radio7);

        try {
            // All messages are built before any insert, so a ParseException here leaves none of
            // this block's messages inserted.
            RadioMessage message1 = new RadioMessage(null, radio1Id, 0, "Hello!", simpleFormat.parse("18:32 13.05.2014"), true);
            // The two id arguments are in the opposite order to message1: 0 first, then the radio
            // id.
            RadioMessage message10 = new RadioMessage(null, 0, radio1Id, "Hello!", simpleFormat.parse("18:34 13.05.2014"), true);

            RadioMessage message11 = new RadioMessage(null, radio1Id, 0, "How are you?", simpleFormat.parse("05:10 08.05.2014"), true);
            RadioMessage message12 = new RadioMessage(null, radio1Id, 0, "Yep, right", simpleFormat.parse("21:24 11.05.2014"), true);

            RadioMessage message2 = new RadioMessage(null, radio2Id, 0, "Welcome to TRBO.", simpleFormat.parse("09:18 10.05.2014"), true);
            RadioMessage message21 = new RadioMessage(null, radio2Id, 0, "My name is Black.", simpleFormat.parse("13:54 02.05.2014"), true);
            RadioMessage message22 = new RadioMessage(null, radio2Id, 0, "Tight.", simpleFormat.parse("15:32 09.05.2014"), true);
            RadioMessage message23 = new RadioMessage(null, radio2Id, 0, "Keep doing that, I'm on my way.", simpleFormat.parse("03:24 16.05.2014"), true);

            RadioMessage message3 = new RadioMessage(null, radio3Id, 0, "Please call me.", simpleFormat.parse("15:35 09.05.2014"), true);
            RadioMessage message4 = new RadioMessage(null, radio4Id, 0, "Emergency!", simpleFormat.parse("11:54 16.05.2014"), true);

            RadioMessage message5 = new RadioMessage(null, radio5Id, 0, "Please call me.", simpleFormat.parse("11:54 16.05.2014"), true);
            RadioMessage message51 = new RadioMessage(null, radio5Id, 0, "Where are you?", simpleFormat.parse("13:54 16.05.2014"), true);

            databaseHelper.insert(message1);
            databaseHelper.insert(message10);

            databaseHelper.insert(message11);
            databaseHelper.insert(message12);

            databaseHelper.insert(message2);
            databaseHelper.insert(message21);
            databaseHelper.insert(message22);
            databaseHelper.insert(message23);

            databaseHelper.insert(message3);
            databaseHelper.insert(message4);

            databaseHelper.insert(message5);
            databaseHelper.insert(message51);

        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and the method goes on to the group
            // messages.
            e.printStackTrace();
        }

        try {
            // Arguments are the cleaners group id, a radio id or 0, the constant 1, the text, a
            // parsed time and true.
            GroupMessage groupMessage1 = new GroupMessage(null, cleanersGroupId, radio2Id, 1, "Hello!", simpleFormat.parse("18:32 13.05.2014"), true);
            GroupMessage groupMessage2 = new GroupMessage(null, cleanersGroupId, radio2Id, 1, "Anybody here?", simpleFormat.parse("18:34 13.05.2014"), true);
            GroupMessage groupMessage3 = new GroupMessage(null, cleanersGroupId, radio3Id, 1, "Yes", simpleFormat.parse("18:40 13.05.2014"), true);
            // Uses 0 in place of a radio id, as groupMessage6 does.
            GroupMessage groupMessage4 = new GroupMessage(null, cleanersGroupId, 0, 1, "Who are you?", simpleFormat.parse("18:44 13.05.2014"), true);
            GroupMessage groupMessage5 = new GroupMessage(null, cleanersGroupId, radio2Id, 1, "I am Android #1", simpleFormat.parse("18:45 13.05.2014"), true);
            GroupMessage groupMessage6 = new GroupMessage(null, cleanersGroupId, 0, 1, "Glad to meet you", simpleFormat.parse("18:58 13.05.2014"), true);

            // Inserted in the order built, which is also ascending order of their parsed times.
            databaseHelper.insert(groupMessage1);
            databaseHelper.insert(groupMessage2);
            databaseHelper.insert(groupMessage3);
            databaseHelper.insert(groupMessage4);
            databaseHelper.insert(groupMessage5);
            databaseHelper.insert(groupMessage6);

        } catch (ParseException e) {
            // A parse failure here prints the stack trace and the method returns with groups,
            // radios and direct messages already inserted.
            e.printStackTrace();
        }
    }

}
