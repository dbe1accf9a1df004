/*
 * Decodes one incoming message string and applies it to the local database and preferences, then
 * notifies the rest of the app by broadcast or by starting an activity. process parses with
 * Message.parse and branches on the concrete type: tagged text becomes a job and other text is
 * stored as chat; register changes add, update and remove groups, radios, dispatchers and job
 * statuses; location updates move known radios; call alerts and alarms launch activities through
 * the private helpers. The branches share one DatabaseHelper from the application context, and the
 * class lock serializes calls.
 */
package com.ralsaren;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralsaren.database.DispatcherMessage;
import com.ralsaren.database.Group;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.Job;
import com.ralsaren.database.Radio;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.util.DatabaseHelper;
import com.ralsaren.database.util.JobStatus;
import com.ralsaren.message.AlarmMessage;
import com.ralsaren.message.LocationChangedMessage;
import com.ralsaren.message.Message;
import com.ralsaren.message.NmeaMessage;
import com.ralsaren.message.RegisterChangedMessage;
import com.ralsaren.message.RegisterMessage;
import com.ralsaren.message.alert.DispatcherCallAlertMessage;
import com.ralsaren.message.alert.RadioCallAlertMessage;
import com.ralsaren.message.text.DispatcherTextMessage;
import com.ralsaren.message.text.GroupTextMessage;
import com.ralsaren.message.text.RadioTextMessage;
import com.ralsaren.message.text.TextMessage;
import com.ralsaren.sip.Service;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncomingMessageProcessor
{
    /* Data */

    private static final String TAG = IncomingMessageProcessor.class.getCanonicalName();

    /**
     * Matches a subject ending in "<JTS>#" plus one to eight letters or digits and captures the
     * tag, so "Pump <JTS>#A12" yields "A12"; the $ anchor means only a tag at the very end counts.
     */
    private static final Pattern PATTERN_JTS_TITLE = Pattern.compile("<JTS>#([a-zA-Z0-9]{1,8})$");
    /**
     * Matches text whose last line ends in a bracketed hour:minute of one or two digits each, so
     * "Check valve [9:05]" captures "9:05"; without DOTALL the leading .* cannot cross line
     * breaks.
     */
    private static final Pattern PATTERN_JTS_TIME = Pattern.compile(".*\\[(\\d{1,2}:\\d{1,2})\\]$");
    /**
     * Used only to log the computed deadline, in the device's default locale.
     */
    private static final SimpleDateFormat FORMAT_JTS_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final int GROUP_COLORS[] = { 
        Color.parseColor("#33B5E5"),
        Color.parseColor("#AA66CC"),
        Color.parseColor("#99CC00"),
        Color.parseColor("#FFBB33"),
    };

    /* Actions */

    public static synchronized void process(Context context, String messageString)
    {
        // Null or empty strings are ignored, with no broadcast.
        if (!TextUtils.isEmpty(messageString))
        {
            Message m = Message.parse(messageString);
            DatabaseHelper dbHelper = DatabaseHelper.get(context.getApplicationContext());

            if (m instanceof TextMessage)
            {
                final TextMessage message = (TextMessage) m;

                String text = message.getText();
                final String subject = message.getSubject();

                final Long targetId = message.getTargetId();
                final Long senderId = message.getSourceId();

                // A text whose subject carries a JTS tag is stored as a job instead of a chat
                // message, and only the jobs broadcast is sent for it.
                final Matcher matcher = PATTERN_JTS_TITLE.matcher(subject);

                if (matcher.find())
                {
                    final String tag = matcher.group(1);
                    Log.i(TAG, "this is a job: '" + subject + "', " + tag);

                    Date deadline = null;

                    final Matcher matcherTime = PATTERN_JTS_TIME.matcher(text);

                    // The deadline stays null when the text has no trailing time.
                    if (matcherTime.find())
                    {
                        String match = matcherTime.group(1);

                        String time[] = match.split(":");

                        // The deadline keeps today's date and overrides only hour, minute and
                        // second, so "14:30" becomes today at 14:30:00.
                        Calendar cal = Calendar.getInstance();

                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                        cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                        cal.set(Calendar.SECOND, 0);

                        deadline = cal.getTime();

                        // Strips the bracketed time from the end so the job text does not repeat
                        // it; the captured time holds only digits and a colon, so it needs no
                        // regex quoting, and "Fix pump [14:30]" becomes "Fix pump".
                        text = text.replaceAll("(\\[" + match + "\\])$", "").trim();

                        Log.i(TAG, "with deadline: '" + match + "', " + FORMAT_JTS_TIME.format(deadline));
                    }

                    // Built from the tag, the name of JobStatus.assigned, the trimmed text, the
                    // current time and the deadline, which may be null.
                    final Job job = new Job(
                            null, 
                            tag, 
                            JobStatus.assigned.name(), 
                            text, 
                            0, 
                            Calendar.getInstance().getTime(), 
                            deadline, 
                            false);

                    // Deleting by tag first means a job resent with the same tag replaces the
                    // stored one rather than adding a second row.
                    dbHelper.deleteJobByTag(tag);
                    dbHelper.insert(job);

                    Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE");

                    context.sendBroadcast(intent);
                }
                else
                {
                    // Each kind needs a different id: group messages are stored only when the
                    // target id names a known group, radio messages only with a sender id, and
                    // dispatcher messages always, even with a null sender.
                    if (message instanceof GroupTextMessage)
                    {
                        final GroupTextMessage groupMessage = (GroupTextMessage) message;

                        Log.i(TAG, "got GroupTextMessage");

                        if (targetId != null)
                        {
                            Group from = dbHelper.getGroupByGroupId(targetId);

                            // An unknown group or null text drops the message; a missing sender is
                            // stored as 0.
                            if (from != null && text != null)
                            {
                                GroupMessage dbMessage = 
                                    new GroupMessage(
                                            null, 
                                            from.getGroupId(), 
                                            senderId != null ? senderId : 0, 
                                            groupMessage.getType(), 
                                            text, 
                                            Calendar.getInstance().getTime(), 
                                            false);

                                dbHelper.insert(dbMessage);
                            }
                        }
                        else
                        {
                            Log.e(TAG, "isGroupMessage()==true, but recepient==null.");
                            Log.e(TAG, message.toString());
                        }
                    }
                    else if (message instanceof RadioTextMessage)
                    {
                        Log.i(TAG, "got RadioTextMessage");

                        if (senderId != null)
                        {
                            RadioMessage dbMessage = 
                                new RadioMessage(
                                        null, 
                                        senderId, 
                                        -2147483648L, 
                                        text, 
                                        Calendar.getInstance().getTime(), 
                                        false);

                            dbHelper.insert(dbMessage);
                        }
                    }
                    else if (message instanceof DispatcherTextMessage)
                    {
                        Log.i(TAG, "got DispatcherTextMessage");

                        DispatcherMessage dbMessage = 
                            new DispatcherMessage(
                                    null, 
                                    senderId, 
                                    true, 
                                    text, 
                                    Calendar.getInstance().getTime(), 
                                    false);

                        dbHelper.insert(dbMessage);
                    }

                    // Sent for every non-job text message, including ones dropped above, so
                    // listeners should reload rather than expect a new row.
                    context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE"));
                }
            }
            else if (m instanceof NmeaMessage)
            {
                // NMEA messages are ignored here
            }
            else if (m instanceof RegisterChangedMessage)
            {
                Log.i(TAG, "got RegisterChangedMessage");

                final RegisterChangedMessage message = (RegisterChangedMessage) m;

                // The subscription is read once before the loop; a group is re-subscribed only
                // when both its id and its system match the saved pair.
                final Long subscribedGroupId = Preferences.getSubscribedGroupId(context);
                final String subscribedSystem = Preferences.getSubscribedGroupSystem(context);

                for (int i = 0; i < message.getRegisterGroupCount(); i++)
                {
                    final Group group = message.getRegisterGroup(i);

                    // Derives the colour from the name's hash, so equal names always get the same
                    // colour; the remainder can be negative, hence the sign flip: a hash of -7
                    // gives -7 % 4 = -3, flipped to index 3.
                    int color_id = group.getName().hashCode() % GROUP_COLORS.length;

                    if (color_id < 0) color_id *= -1;

                    group.setColor(GROUP_COLORS[color_id]);

                    dbHelper.update(group);

                    if (subscribedGroupId != null && subscribedSystem != null)
                    {
                        if (group.getGroupId() == subscribedGroupId && group.getSystemId().equals(subscribedSystem))
                        {
                            SipService.subscribe(context, group);
                        }
                    }
                }

                for (int i = 0; i < message.getRegisterRadioCount(); i++)
                {
                    final Radio radio = message.getRegisterRadio(i);

                    final Long minRadioId = Preferences.getMinActiveRadioId(context);
                    final Long maxRadioId = Preferences.getMaxActiveRadioId(context);

                    // With both bounds saved, only radios inside the inclusive range are stored:
                    // with min 100 and max 199, radio 150 is kept and 200 skipped; if either bound
                    // is unset, every radio is stored.
                    if (minRadioId == null || maxRadioId == null || (radio.getId() >= minRadioId && radio.getId() <= maxRadioId))
                    {
                        final Radio old = dbHelper.getRadioById(radio.getId());

                        // Carries the stored alarm flag onto the incoming radio, so the update
                        // keeps an alarm raised earlier by an AlarmMessage.
                        if (old != null)
                        {
                            radio.setAlarm(old.getAlarm());
                        }

                        dbHelper.update(radio);
                    }
                }
                // Dispatchers and job statuses are written without filtering; job statuses go
                // through insert rather than update.
                for (int i = 0; i < message.getRegisterDispatcherCount(); i++)
                {
                    dbHelper.update(message.getRegisterDispatcher(i));
                }
                for (int i = 0; i < message.getRegisterJobStatusCount(); i++)
                {
                    dbHelper.insert(message.getRegisterJobStatus(i));
                }

                // Removals run after all additions, so an item both registered and unregistered in
                // one message ends up deleted.
                for (int i = 0; i < message.getUnregisterGroupCount(); i++)
                {
                    final Group group = message.getUnregisterGroup(i);
                    dbHelper.delete(group);
                }
                for (int i = 0; i < message.getUnregisterRadioCount(); i++)
                {
                    final Radio radio = message.getUnregisterRadio(i);
                    dbHelper.delete(radio);
                }
                for (int i = 0; i < message.getUnregisterDispatcherCount(); i++)
                {
                    dbHelper.delete(message.getUnregisterDispatcher(i));
                }
                for (int i = 0; i < message.getUnregisterJobStatusCount(); i++)
                {
                    dbHelper.delete(message.getUnregisterJobStatus(i));
                }

                // One broadcast follows all the changes, even when every count was zero.
                Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_REGISTER_CHANGED");

                context.sendBroadcast(intent);
            }
            else if (m instanceof RegisterMessage)
            {
                Log.i(TAG, "got RegisterMessage");

                RegisterMessage message = (RegisterMessage) m;

                // Services are broadcast first and are sent even when the message carries no
                // interval.
                sendGotServices(context, message.getServices());

                final Integer interval = message.getLocationInterval();

                if (interval != null)
                {
                    // The interval is multiplied by 1000 before being saved and passed on; 30
                    // becomes 30000, the same scale as the "90000" default in
                    // Preferences.getPositioning.
                    Preferences.putPositioning(context, interval * 1000);
                    SipService.setNmeaInterval(context, interval * 1000);
                }
            }
            else if (m instanceof LocationChangedMessage)
            {
                Log.i(TAG, "got LocationChangedMessage");

                final LocationChangedMessage message = (LocationChangedMessage) m;

                // Null entries and ids with no stored radio are skipped, so only radios already in
                // the database move.
                for (int i = 0; i < message.getSize(); i++)
                {
                    final LocationChangedMessage.Nmea nmea = message.getNmea(i);

                    if (nmea != null)
                    {
                        final Radio person = dbHelper.getRadioById(nmea.getId());

                        if (person != null)
                        {
                            person.setLat(nmea.getLatitude());
                            person.setLng(nmea.getLongitude());
                            person.update();
                        }
                    }
                }

                context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_LOCATION_CHANGED"));
            }
            else if (m instanceof DispatcherCallAlertMessage)
            {
                final DispatcherCallAlertMessage message = (DispatcherCallAlertMessage) m;
                Log.i(TAG, "got DispatcherCallAlertMessage");

                // Mode 1 marks a dispatcher as the source and mode 2 a radio; the same values go
                // into EXTRA_MODE for the alarm. A call alert without a source id is skipped.
                final Long id = message.getSourceId();

                if (id != null)
                {
                    sendGotCallAlert(context, 1, id);
                }
            }
            else if (m instanceof RadioCallAlertMessage)
            {
                final RadioCallAlertMessage message = (RadioCallAlertMessage) m;
                Log.i(TAG, "got RadioCallAlertMessage");

                final Long id = message.getSourceId();

                if (id != null)
                {
                    sendGotCallAlert(context, 2, id);
                }
            }
            else if (m instanceof AlarmMessage)
            {
                final AlarmMessage message = (AlarmMessage) m;
                Log.i(TAG, "got AlarmMessage");

                final Long id = message.getSourceId();

                // The alarm flag is saved only for a stored radio, but the alarm activity starts
                // for any non-null source id.
                if (id != null)
                {
                    Radio radio = dbHelper.getRadioById(id);

                    if (radio != null)
                    {
                        radio.setAlarm(true);
                        radio.update();
                    }

                    sendGotAlarm(context, 2, id);
                }
            }
            else
            {
                // Message types without a branch here are only logged.
                Log.i(TAG, "got " + m.getClass().getCanonicalName() + ":\n" + m.toString());
            }
        }
    }

    /* Private methods */

    private static void sendGotAlarm(Context context, int mode, long id)
    {
        // Starts the alarm screen directly instead of broadcasting; id and mode travel under the
        // same extra keys used for call alerts.
        final Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_ALARM");

        intent.putExtra("com.ralsaren.extras.EXTRA_ID", id);
        intent.putExtra("com.ralsaren.extras.EXTRA_MODE", mode);

        // NEW_TASK is required because the context may be a service or application context;
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the screen out of the back stack and recent
        // tasks once left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    private static void sendGotCallAlert(Context context, int mode, long id)
    {
        final Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_CALL_ALERT");

        intent.putExtra("com.ralsaren.extras.EXTRA_ID", id);
        intent.putExtra("com.ralsaren.extras.EXTRA_MODE", mode);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    private static void sendGotServices(Context context, Service[] services)
    {
        final Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_SERVICES");

        // The extra holds the value of Service.toIds(services), not the Service objects.
        intent.putExtra("com.ralsaren.extras.EXTRA_SERVICES", Service.toIds(services));

        context.sendBroadcast(intent);
    }
}
