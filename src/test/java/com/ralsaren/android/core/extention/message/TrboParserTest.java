/*
 * Tests TrboParser, whose texts are "key=value" lines joined by CRLF, with an "extention" line
 * naming the message type. One test composes each kind of message and parses the text again,
 * expecting the same values. Others parse texts written by hand, turn a Location into an RMC
 * sentence, and feed in texts that must parse to null. NMEA positions are checked in decimal
 * degrees: for example 4807.038 N is 48 degrees plus 7.038 / 60, or 48.1173.
 */
package com.ralsaren.android.core.extention.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.ralsaren.android.core.database.util.DatabaseContstants;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.core.extention.message.messages.Alarm;
import com.ralsaren.android.core.extention.message.messages.CallAlert;
import com.ralsaren.android.core.extention.message.messages.CallAlertAck;
import com.ralsaren.android.core.extention.message.messages.Check;
import com.ralsaren.android.core.extention.message.messages.DataSession;
import com.ralsaren.android.core.extention.message.messages.LocationChanged;
import com.ralsaren.android.core.extention.message.messages.LocationInfo;
import com.ralsaren.android.core.extention.message.messages.Register;
import com.ralsaren.android.core.extention.message.messages.RegisterChanged;
import com.ralsaren.android.core.extention.message.messages.TextMessage;
import com.ralsaren.android.core.extention.message.messages.TextMessageAck;
import com.ralsaren.android.core.extention.message.messages.Unregister;
import com.ralsaren.android.core.extention.message.messages.VoiceCall;
import com.ralsaren.android.core.extention.message.parameters.Attachment;
import com.ralsaren.android.core.extention.message.parameters.LostData;
import com.ralsaren.android.core.extention.message.parameters.Nmea;
import com.ralsaren.android.core.extention.message.parameters.RadioSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrboParserTest {
    /**
     * Latitude 4807.038 N gives 48.1173 and longitude 01131.000 E gives 11 + 31 / 60, about
     * 11.5167.
     */
    private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    /**
     * The same position with RMC status V, which the parser marks as void but still reads.
     */
    private static final String RMC_VOID = "$GPRMC,123519,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*7D";
    private static final String SYSTEM = "00000000-0000-0000-0000-000000000001";
    private static final String ICON = "00000000-0000-0000-0000-000000000002";

    /**
     * One shared parser, used for both compose and parse.
     */
    private static final TrboParser PARSER = TrboParser.getInstance();

    private static BaseMessage parse(String... lines) {
        return PARSER.parse(String.join("\r\n", lines));
    }

    /** Composes the message and parses the text again. */
    private static <T extends BaseMessage> T again(T message) {
        // The cast is unchecked, so a parsed message of another type fails only when the caller
        // assigns it.
        @SuppressWarnings("unchecked")
        T result = (T) PARSER.parse(PARSER.compose(message));
        return result;
    }

    @Test
    public void everyMessageSurvivesComposeAndParse() {
        Register register = new Register(3, 1000, 1999, License.Voice, License.Text);
        Register registerAgain = again(register);
        assertEquals(register, registerAgain);
        // A radio range prints as "min-max".
        assertEquals("1000-1999", registerAgain.getRadioRange().toString());

        ArrayList<Attachment> attachments = new ArrayList<>(Arrays.asList(new Attachment("a1", "photo one.jpg")));
        // An '=' inside a value and a space in an attachment name must both survive the round
        // trip.
        TextMessage text = again(new TextMessage(new com.ralsaren.android.core.extention.message.parameters.Subscriber(
                Subscriber.TYPE_GROUP, 5, "Cleaners"), SYSTEM, 42, "Subject", "line=with equals", attachments));
        assertEquals(Integer.valueOf(42), text.getRequestId());
        assertEquals("line=with equals", text.getText());
        assertEquals(SYSTEM, text.getTargetSystem());
        assertEquals(Subscriber.TYPE_GROUP, text.getTarget().getType());
        assertEquals("photo one.jpg", text.buildAttachmentsEntity().get(0).getAttachName());

        // A private call to radio 72 starts with PTT off; the call built from true has PTT on.
        VoiceCall invite = again(new VoiceCall(new com.ralsaren.android.core.extention.message.parameters.Subscriber(
                Subscriber.TYPE_RADIO, 72, "John"), null, true));
        assertTrue(invite.isPrivate());
        assertEquals(72, invite.getTarget().getId());
        assertFalse(invite.getPttState().isPttOn());
        assertTrue(((VoiceCall) again(new VoiceCall(true))).getPttState().isPttOn());

        LocationInfo info = new LocationInfo(GGA, RMC_VOID);
        assertEquals(info, again(info));

        // Two lost ranges, 0-99 and 400-499, must come back in the same order.
        ArrayList<LostData> lost = new ArrayList<>(Arrays.asList(new LostData(0, 99), new LostData(400, 499)));
        DataSession finish = again(DataSession.buildFinishRequest("s1", lost));
        assertEquals(lost, finish.getLostDatas());
        DataSession upload = again(DataSession.buildUploadRequest("s1", 77L, "a1", 1234L));
        assertEquals(1234L, upload.getLength());
        assertEquals(77L, upload.getSsrc());

        assertTrue(again(new CallAlert(new com.ralsaren.android.core.extention.message.parameters.Subscriber(
                Subscriber.TYPE_DISPATCHER, 7, null))) instanceof CallAlert);
        assertTrue(again(new Alarm()) instanceof Alarm);
        assertTrue(again(new Check()) instanceof Check);
        assertTrue(again(new Unregister()) instanceof Unregister);
        TextMessageAck ack = again(new TextMessageAck(42, 0, "unknown subscriber"));
        assertEquals(Integer.valueOf(42), ack.getRequestId());
        assertEquals("unknown subscriber", ack.getReason());
    }

    @Test
    public void serverTextsParseToTheirValues() {
        // Each radio line gives an id, a quoted name, Online or Offline, a quoted NMEA sentence
        // and an optional icon id; groups add a system id and a quoted system name.
        RegisterChanged roster = (RegisterChanged) parse("extention=registerChanged",
                "registerRadio=1001 \"Radio 1001\" Online \"" + GGA + "\" " + ICON,
                "registerRadio=1002 \"Radio 1002\" Offline \"\"",
                "registerGroup=1 \"Group 1\" " + SYSTEM + " \"System 1\"",
                "registerDispatcher=7 \"Dispatcher 7\"",
                "registerJobStatus=\"3062\" \"In Progress\"");
        com.ralsaren.android.core.database.Radio radio = roster.buildRegisterRadios().get(0);
        assertEquals(1001, radio.getId());
        // 4807.038 gives 48 + 7.038 / 60 = 48.1173.
        assertEquals(48.1173, radio.getLat(), 1e-4);
        assertEquals(11.5166, radio.getLng(), 1e-4);
        assertEquals(ICON, radio.getIconUUID());
        assertTrue(radio.getOnline());
        assertEquals(DatabaseContstants.GPS_OK, radio.getValidity());
        // An empty sentence leaves the radio without coordinates.
        assertNull(roster.buildRegisterRadios().get(1).getLat());
        assertFalse(roster.buildRegisterRadios().get(1).getOnline());
        com.ralsaren.android.core.database.Group group = roster.buildRegisterGroups().get(0);
        assertEquals(1, group.getGroupId());
        assertEquals(SYSTEM, group.getSystemId());
        assertEquals("System 1", group.getSystemName());
        assertEquals("Dispatcher 7", roster.buildRegisterDispatchers().get(0).getDisplayName());
        // The status "In Progress" is stored lower-case without the space.
        assertEquals("inprogress", roster.buildRegisterJobStatus().get(0).getStatus());
        // A parsed roster must also compose and parse back to an equal message.
        assertEquals(roster, again(roster));

        // The source reads as type:id:name, and the subject carries the job tag after '#'.
        TextMessage text = (TextMessage) parse("extention=textMessage", "source=radio:3924072:GPS", "subject=Job<JTS>#T1",
                "text=Clean the hall [2403151430]");
        assertEquals(3924072, text.getSource().getId());
        assertEquals("GPS", text.getSource().getName());
        assertEquals(Subscriber.TYPE_RADIO, text.getSource().getType());
        assertEquals("T1", text.buildJobEntity().getTag());

        Register reply = (Register) parse("extention=register", "protocolVersion=3", "registerServices=Voice,Job,Unknown",
                "locationInterval=30", "radioRange=*");
        // The unknown service name is dropped, and the known ones keep their order.
        assertArrayEquals(new License[] {License.Voice, License.Job}, reply.getLicenses().getLicenses());
        assertEquals(Integer.valueOf(30), reply.getLocationInterval());
        // A range of "*" has no minimum id.
        assertNull(reply.getRadioRange().getMinId());
        assertEquals(Long.valueOf(1000), new RadioSet("1000-1999").getMinId());
        assertEquals(Long.valueOf(1999), new RadioSet("1000-1999").getMaxId());

        // The number before the quoted sentence is the radio id.
        LocationChanged moved = (LocationChanged) parse("extention=locationChanged", "nmea=5 \"" + RMC_VOID + "\"");
        assertEquals(5, moved.getNmeas().get(0).getId());
        // Status V gives GPS_VOID, yet the latitude is still read.
        assertEquals(DatabaseContstants.GPS_VOID, moved.getNmeas().get(0).getNmea().getValidity());
        assertEquals(48.1173, moved.getNmeas().get(0).getNmea().getLatitude(), 1e-4);
        assertEquals(DatabaseContstants.GPS_NONE, new Nmea("not nmea").getValidity());
        // a receiver without a fix sends its sentence with the position fields empty
        com.ralsaren.android.core.database.Radio noFix = ((RegisterChanged) parse("extention=registerChanged",
                "registerRadio=1003 \"Radio 1003\" Online \"$GPRMC,123519,V,,,,,,,230394,,*33\"")).buildRegisterRadios().get(0);
        // With empty position fields there are no coordinates and the validity is GPS_NONE, not
        // GPS_VOID.
        assertNull(noFix.getLat());
        assertEquals(DatabaseContstants.GPS_NONE, noFix.getValidity());

        // "success=0" reads as a failure.
        assertFalse(((CallAlertAck) parse("extention=callAlertAck", "success=0", "reason=busy")).isSuccess());
    }

    @Test
    public void aLocationFixBecomesAStoredRmcSentence() {
        Location location = new Location("gps");
        location.setLatitude(59.9434);
        location.setLongitude(-30.2901);
        location.setTime(1700000000000L);
        Nmea nmea = new Nmea(location);
        // The RMC text built from the fix is parsed again, so the sign of the western longitude
        // must survive the round trip.
        Nmea read = new Nmea(nmea.toString());
        assertEquals(59.9434, read.getLatitude(), 1e-4);
        assertEquals(-30.2901, read.getLongitude(), 1e-4);
        assertEquals(DatabaseContstants.GPS_OK, read.getValidity());
        assertEquals(nmea.toString(), nmea.buildDatabaseEntity().getNmea());
        // time and date in UTC, whatever the phone's zone
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // At UTC+9 the local time would be 08:30:15 on 6 March, so the expected 233015 and 050324
        // show that the sentence is built in UTC.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            location.setTime(java.time.Instant.parse("2024-03-05T23:30:15Z").toEpochMilli());
            String rmc = new Nmea(location).toString();
            assertTrue(rmc, rmc.startsWith("$GPRMC,233015") && rmc.contains(",050324,"));
        } finally {
            // The default zone is put back even when the assertion fails, so later tests keep the
            // machine's zone.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void unknownOrBadTextsParseToNull() {
        // An unknown extension gives null.
        assertNull(parse("extention=noSuchMessage", "a=b"));
        // A number field that does not parse makes the whole message null.
        assertNull(parse("extention=textMessageAck", "requestId=forty-two"));
        assertNull(parse("extention=registerChanged", "registerGroup=not a group"));
        // A text without an "extention" line gives null, as does an empty text.
        assertNull(parse("text=no extention line"));
        assertNull(PARSER.parse(""));
    }
}
