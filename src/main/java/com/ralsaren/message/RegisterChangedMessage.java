/*
 * Describes which groups, radios, dispatchers and job statuses were registered or unregistered,
 * each as a repeatable key whose entries are parsed by regular expressions into database objects.
 * The constructor normalises all eight keys to lists, so every count and index getter works even
 * when a key is absent. Radio entries may include an NMEA sentence, which is validated and parsed
 * with the marine NMEA library to give a position and a validity code.
 */
package com.ralsaren.message;

import android.text.TextUtils;

import com.ralsaren.Log;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.Group;
import com.ralsaren.database.JobCommand;
import com.ralsaren.database.Radio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.GLLSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceValidator;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Position;

public class RegisterChangedMessage extends Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = RegisterChangedMessage.class.getCanonicalName();

    public static final String VALUE_EXTERNAL_SERVICE = "registerChanged";

    public static final String KEY_UNREGISTER_GROUP = "unregisterGroup";

    public static final String KEY_REGISTER_GROUP = "registerGroup";

    public static final String KEY_UNREGISTER_RADIO = "unregisterRadio";

    public static final String KEY_REGISTER_RADIO = "registerRadio";

    public static final String KEY_UNREGISTER_DISPATCHER = "unregisterDispatcher";

    public static final String KEY_REGISTER_DISPATCHER = "registerDispatcher";

    public static final String KEY_UNREGISTER_JOB_STATUS = "unregisterJobStatus";

    public static final String KEY_REGISTER_JOB_STATUS = "registerJobStatus";

    /**
     * Validity codes passed to Radio: NONE when no sentence was given or it failed checks, OK for
     * a valid fix, VOID when the sentence or RMC status marks the data invalid.
     */
    public static final int VALIDITY_NONE = 0;

    public static final int VALIDITY_OK = 1;

    public static final int VALIDITY_VOID = 2;

    // registerGroup=1 "Group 1" 00000000-0000-0000-0000-000000000001 "System 1"
    private static final String KEY_UNREGISTER_GROUP_REGEX = "(\\d+) \"(.+?)\"";
    /**
     * Captures channel, quoted name, a UUID-shaped broadcast address and a quoted system name; the
     * lazy name groups stop at the first closing quote.
     */
    private static final String KEY_REGISTER_GROUP_REGEX = KEY_UNREGISTER_GROUP_REGEX
            + " ([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}) \"(.+?)\"";
    private static final Pattern PATTERN_REG_GROUP = Pattern.compile(KEY_REGISTER_GROUP_REGEX);

    // 1 "Dispatcher 1"
    private static final String KEY_UNREGISTER_DISPATCHER_REGEX = "(\\d+) \"(.+?)\"";
    private static final Pattern PATTERN_REG_DISP = Pattern.compile(KEY_UNREGISTER_DISPATCHER_REGEX);

    // 1001 "Radio 1001" Offline "" 00000000-0000-0000-0000-000000000002
    // 1002 "Radio 1002" 00000000-0000-0000-0000-000000000003
    private static final String KEY_UNREGISTER_RADIO_REGEX = "(\\d+) \"(.+?)\"(?: (Offline|Online))?(?: \"(.*)\")?(?: "
            + "([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}))?";
    private static final Pattern PATTERN_REG_RADIO = Pattern.compile(KEY_UNREGISTER_RADIO_REGEX);

    // registerJobStatus="3062" "Completed"
    // registerJobStatus="Fue" "Accepted"
    private static final String KEY_JOB_STATUS_REGEX = "\"(.*)\" \"(.*)\"";
    private static final Pattern PATTERN_JOB_STATUS = Pattern.compile(KEY_JOB_STATUS_REGEX);

    /**
     * Normalising every key first means an absent key counts as 0 and a single entry counts as 1.
     */
    RegisterChangedMessage(HashMap<String, Object> map) {
        super(map);
        correctValue(KEY_REGISTER_RADIO);
        correctValue(KEY_REGISTER_GROUP);
        correctValue(KEY_REGISTER_DISPATCHER);
        correctValue(KEY_REGISTER_JOB_STATUS);
        correctValue(KEY_UNREGISTER_RADIO);
        correctValue(KEY_UNREGISTER_GROUP);
        correctValue(KEY_UNREGISTER_DISPATCHER);
        correctValue(KEY_UNREGISTER_JOB_STATUS);
    }

    public int getUnregisterGroupCount() {
        return getList(KEY_UNREGISTER_GROUP).size();
    }

    public int getRegisterGroupCount() {
        return getList(KEY_REGISTER_GROUP).size();
    }

    public int getUnregisterRadioCount() {
        return getList(KEY_UNREGISTER_RADIO).size();
    }

    public int getRegisterRadioCount() {
        return getList(KEY_REGISTER_RADIO).size();
    }

    public int getUnregisterDispatcherCount() {
        return getList(KEY_UNREGISTER_DISPATCHER).size();
    }

    public int getRegisterDispatcherCount() {
        return getList(KEY_REGISTER_DISPATCHER).size();
    }

    public int getUnregisterJobStatusCount() {
        return getList(KEY_UNREGISTER_JOB_STATUS).size();
    }

    public int getRegisterJobStatusCount() {
        return getList(KEY_REGISTER_JOB_STATUS).size();
    }

    public Group getUnregisterGroup(int index) {
        String string = getList(KEY_UNREGISTER_GROUP).get(index);
        return matchGroup(string);
    }

    public Group getRegisterGroup(int index) {
        String string = getList(KEY_REGISTER_GROUP).get(index);
        return matchGroup(string);
    }

    public Radio getUnregisterRadio(int index) {
        String string = getList(KEY_UNREGISTER_RADIO).get(index);
        return matchRadio(string);
    }

    public Radio getRegisterRadio(int index) {
        String string = getList(KEY_REGISTER_RADIO).get(index);
        return matchRadio(string);
    }

    public Dispatcher getUnregisterDispatcher(int index) {
        String string = getList(KEY_UNREGISTER_DISPATCHER).get(index);
        return matchDispatcher(string);
    }

    public Dispatcher getRegisterDispatcher(int index) {
        String string = getList(KEY_REGISTER_DISPATCHER).get(index);
        return matchDispatcher(string);
    }

    public JobCommand getUnregisterJobStatus(int index) {
        String string = getList(KEY_UNREGISTER_JOB_STATUS).get(index);
        return matchJobStatus(string);
    }

    public JobCommand getRegisterJobStatus(int index) {
        String string = getList(KEY_REGISTER_JOB_STATUS).get(index);
        return matchJobStatus(string);
    }

    /**
     * find() lets the pattern match anywhere in the entry; an entry without two quoted parts gives
     * null.
     */
    private JobCommand matchJobStatus(String string) {
        JobCommand result = null;
        Matcher matcher = PATTERN_JOB_STATUS.matcher(string);
        if (matcher.find()) {
            String broadcastId = matcher.group(1);
            String status = matcher.group(2);
            result = new JobCommand(null, broadcastId, status);
        }
        return result;
    }

    /**
     * An entry that does not match gives null, and an id too large for a long throws
     * NumberFormatException.
     */
    private Radio matchRadio(String string) {
        Radio result = null;
        Matcher matcher = PATTERN_REG_RADIO.matcher(string);
        if (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            String displayname = matcher.group(2);
            String onlineStatus = matcher.group(3);
            String nmea = matcher.group(4);
            Position position = null;
            // Validity stays NONE when the sentence is empty, absent or fails SentenceValidator;
            // otherwise it comes first from the parsed sentence's own validity check.
            int validity = 0;
            if (!TextUtils.isEmpty(nmea)) {
                if (SentenceValidator.isValid(nmea)) {
                    Sentence sentence = SentenceFactory.getInstance().createParser(nmea);
                    if (sentence.isValid()) {
                        validity = VALIDITY_OK;
                    } else {
                        validity = VALIDITY_VOID;
                    }
                    try {
                        if (sentence instanceof GGASentence) {
                            GGASentence ggaSentence = (GGASentence) sentence;
                            position = ggaSentence.getPosition();
                        } else if (sentence instanceof RMCSentence) {
                            RMCSentence rmcSentence = (RMCSentence) sentence;
                            position = rmcSentence.getPosition();
                            // RMC carries its own status field, which replaces the earlier
                            // validity: ACTIVE means OK, anything else VOID.
                            validity = rmcSentence.getStatus() == DataStatus.ACTIVE ? VALIDITY_OK : VALIDITY_VOID;
                        } else if (sentence instanceof GLLSentence) {
                            GLLSentence gllSentence = (GLLSentence) sentence;
                            position = gllSentence.getPosition();
                        } else {
                            Log.e(getClass().getCanonicalName(), "Sentence '" + nmea + "' has incorrect type of: "
                                    + sentence.getClass().getCanonicalName());
                        }
                    } catch (DataNotAvailableException e) {
                        position = null;
                        Log.e(getClass().getCanonicalName(), "Sentence '" + nmea + "' has no position data");
                    }
                } else {
                    Log.e(getClass().getCanonicalName(), "Sentence '" + nmea + "' is not valid nmea message");
                }
            }
            String imei = matcher.group(5);
            // Online is true only for the exact text "Online"; a missing status counts as offline.
            result = new Radio(id, displayname, imei, position != null ? position.getLatitude() : null, position != null ? position.getLongitude()
                    : null, validity, onlineStatus != null ? onlineStatus.equals("Online") : false, true, false, 0L);
        }
        return result;
    }

    /**
     * All four fields must be present, so an entry with only a channel and name does not match and
     * gives null.
     */
    private Group matchGroup(String string) {
        Group result = null;
        Matcher matcher = PATTERN_REG_GROUP.matcher(string);
        if (matcher.find() == true) {
            long channel = Long.parseLong(matcher.group(1));
            String displayname = matcher.group(2);
            String broadcastAddress = matcher.group(3);
            String systemName = matcher.group(4);
            result = new Group(null, channel, displayname, -16777216, broadcastAddress, systemName);
        }
        return result;
    }

    /**
     * Needs only a number followed by a quoted name; extra text after it is ignored.
     */
    private Dispatcher matchDispatcher(String string) {
        Dispatcher result = null;
        Matcher matcher = PATTERN_REG_DISP.matcher(string);
        if (matcher.find() == true) {
            long id = Long.parseLong(matcher.group(1));
            String displayName = matcher.group(2);
            result = new Dispatcher(id, displayName);
        }
        return result;
    }

}
