/*
 * Runs the radio client as an Android service. On bind it builds a manager object, chosen by class
 * name from the bind intent and configured from the same intent's extras, opens it, and returns a
 * local binder. Other components reach the manager in two ways. They can call the bound service's
 * query methods, or they can use the static helpers, which send permission-guarded broadcasts that
 * the receiver registered in onCreate turns into manager calls. The manager field is null before a
 * successful bind and after destruction, and each query method checks for that.
 */
package com.ralsaren.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.ns.sip.PttState;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.JobCommand;
import com.ralsaren.android.core.database.SubscriberConfig;
import com.ralsaren.android.core.database.util.DatabaseContstants;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.core.extention.TrboAudioCall;
import com.ralsaren.android.core.extention.message.MobileClientMessage;
import com.ralsaren.android.core.extention.message.messages.TextMessage;
import com.ralsaren.android.preferences.Preferences;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * The lifecycle runs in three steps: onCreate registers the request receiver, onBind creates and
 * opens the manager, and onDestroy closes it and unregisters the receiver. The static methods need
 * only a Context and act on the service solely through broadcasts.
 */
public class TrboService extends Service {
    /**
     * Public action names make up the app-wide event vocabulary, and some of them, such as the PTT
     * key actions, are also handled by this service's receiver. The private action names can only
     * be referenced inside this class.
     */
    public static final String ACTION_GOT_SERVICES = "com.ralsaren.action.ACTION_GOT_SERVICES";
    public static final String ACTION_TEXT_DELIVERY_CHANGE = "com.ralsaren.action.ACTION_TEXT_DELIVERY_CHANGE";
    public static final String ACTION_CALL_PTT_CHANGED = "com.ralsaren.action.ACTION_CALL_PTT_CHANGED";
    public static final String ACTION_PTT_KEY_DOWN = "com.ralsaren.action.ACTION_PTT_KEY_DOWN";
    public static final String ACTION_PTT_KEY_UP = "com.ralsaren.action.ACTION_PTT_KEY_UP";
    public static final String ACTION_SONIM_PTT_KEY_DOWN = "com.ralsaren.action.ACTION_SONIM_PTT_KEY_DOWN";
    public static final String ACTION_SONIM_PTT_KEY_UP = "com.ralsaren.action.ACTION_SONIM_PTT_KEY_UP";
    public static final String ACTION_CALL_ESTABLISHED = "com.ralsaren.action.ACTION_CALL_ESTABLISH";
    public static final String ACTION_CALL_ENDED = "com.ralsaren.action.ACTION_CALL_ENDED";
    public static final String ACTION_GOT_INCOMING_CALL = "com.ralsaren.action.ACTION_GOT_INCOMING_CALL";
    public static final String ACTION_SUBSCR_ESTABLISHED = "com.ralsaren.action.ACTION_SUBSCR_ESTABLISHED";
    public static final String ACTION_SUBSCR_ENDED = "com.ralsaren.action.ACTION_SUBSCR_ENDED";
    private static final String ACTION_TAKE_CALL = "com.ralsaren.action.ACTION_TAKE_CALL";
    private static final String ACTION_REJECT_CALL = "com.ralsaren.action.ACTION_REJECT_CALL";
    private static final String ACTION_END_CALL = "com.ralsaren.action.ACTION_END_CALL";
    private static final String ACTION_CALL_EXTENSION = "com.ralsaren.action.ACTION_CALL_EXTENSION";
    private static final String ACTION_SUBSCRIBE_GROUP = "com.ralsaren.action.ACTION_SUBSCRIBE_GROUP";
    private static final String ACTION_UNSUBSCRIBE_GROUP = "com.ralsaren.action.ACTION_UNSUBSCRIBE_GROUP";
    private static final String ACTION_PAUSE_SUBSCRIPTION = "com.ralsaren.action.ACTION_PAUSE_SUBSCRIPTION";
    private static final String ACTION_RESUME_SUBSCRIPTION = "com.ralsaren.action.ACTION_RESUME_SUBSCRIPTION";
    public static final String ACTION_GOT_TEXT_MESSAGE = "com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE";
    public static final String ACTION_GOT_LOCATION_CHANGED = "com.ralsaren.action.ACTION_GOT_LOCATION_CHANGED";
    public static final String ACTION_GOT_ALARM = "com.ralsaren.action.ACTION_GOT_ALARM";
    public static final String ACTION_GOT_CALL_ALERT = "com.ralsaren.action.ACTION_GOT_CALL_ALERT";
    public static final String ACTION_PROTOCOL_OUTDATED = "com.ralsaren.action.ACTION_PROTOCOL_OUTDATED";
    public static final String ACTION_GOT_JOBS_MESSAGE = "com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE";
    public static final String ACTION_UPDATE_JOBS_MESSAGE = "com.ralsaren.action.ACTION_UPDATE_JOBS_MESSAGE";
    public static final String ACTION_BROADCAST_DISCONNECT = "com.ralsaren.action.ACTION_BROADCAST_DISCONNECT";
    private static final String ACTION_TEXT_MESSAGE = "com.ralsaren.action.ACTION_TEXT_MESSAGE";
    private static final String ACTION_SET_RADIO_RANGE = "com.ralsaren.action.ACTION_SET_RADIO_RANGE";
    private static final String ACTION_CHG_REG_INTERVAL = "com.ralsaren.action.ACTION_CHG_REG_INTERVAL";
    private static final String ACTION_SEND_ALARM = "com.ralsaren.action.ACTION_SEND_ALARM";
    private static final String ACTION_SEND_CALL_ALERT = "com.ralsaren.action.ACTION_SEND_CALL_ALERT";
    private static final String ACTION_DOWNLOAD_ATTACHMENT = "com.ralsaren.action.ACTION_DOWNLOAD_ATTACHMENT";
    private static final String ACTION_START_NMEA_MANAGER = "com.ralsaren.action.ACTION_START_NMEA_MANAGER";

    /**
     * Carries EXTRA_PTT and, optionally, EXTRA_PTT_STATE; the two sendPtt helpers send it with and
     * without the state.
     */
    private static final String ACTION_SEND_PTT = "com.ralsaren.action.ACTION_SEND_PTT";
    /**
     * Not in the service's own filter: sendPttInProgress sends it for other receivers that hold
     * the permission, with the flag stored under EXTRA_PTT.
     */
    public static final String ACTION_SEND_PTT_PROCESSING = "com.ralsaren.action.ACTION_SEND_PTT_PROCESSING";

    public static final String ACTION_REGISTER_DISPATCHER = "com.ralsaren.action.ACTION_REGISTER_DISPATCHER";

    public static final String ACTION_REGISTER_GROUP      = "com.ralsaren.action.ACTION_REGISTER_GROUP";
    public static final String ACTION_REGISTER_RADIO      = "com.ralsaren.action.ACTION_REGISTER_RADIO";

    /**
     * Extras for the request and event broadcasts. EXTRA_PTT is reused as the processing flag of
     * ACTION_SEND_PTT_PROCESSING.
     */
    public static final String EXTRA_PTT = "com.ralsaren.extras.EXTRA_PTT";
    public static final String EXTRA_PTT_STATE = "com.ralsaren.extras.EXTRA_PTT_STATE";
    public static final String EXTRA_SUBSCRIBER = "com.ralsaren.extras.EXTRA_SUBSCRIBER";
    public static final String EXTRA_GR_SUBSCR = "com.ralsaren.extras.EXTRA_GR_SUBSCR";
    public static final String EXTRA_INCOMING = "com.ralsaren.extras.EXTRA_INCOMING";
    public static final String EXTRA_OUTGOING = "com.ralsaren.extras.EXTRA_OUTGOING";
    public static final String EXTRA_SUBSCRIBERS = "com.ralsaren.extras.EXTRA_SUBSCRIBERS";
    public static final String EXTRA_TEXT_MESSAGE = "com.ralsaren.extras.EXTRA_TEXT_MESSAGE";
    public static final String EXTRA_EVENT_INSTANT = "com.ralsaren.extras.EXTRA_EVENT_INSTANT";
    public static final String EXTRA_EVENT_SENDER = "com.ralsaren.extras.EXTRA_EVENT_SENDER";
    public static final String EXTRA_EVENT_DIALOG = "com.ralsaren.extras.EXTRA_EVENT_DIALOG";
    public static final String EXTRA_ATTACHMENT_IDS = "com.ralsaren.extras.EXTRA_ATTACHMENT_IDS";

    /**
     * Extras read by onBind. All of them except EXTRA_HOME_FOLDER are checked for presence, and -1
     * marks a missing port or interval. EXTRA_REG_INTERVAL is also used by the reregister
     * broadcast.
     */
    public static final String EXTRA_TRBOMANAGER = "com.ralsaren.extras.EXTRA_TRBOMANAGER";
    public static final String EXTRA_SERVER = "com.ralsaren.extras.EXTRA_SERVER";
    public static final String EXTRA_USER = "com.ralsaren.extras.EXTRA_USER";
    public static final String EXTRA_PASSWORD = "com.ralsaren.extras.EXTRA_PASSWORD";
    public static final String EXTRA_HOME_FOLDER = "com.ralsaren.extras.EXTRA_HOME_FOLDER";
    public static final String EXTRA_PORT = "com.ralsaren.extras.EXTRA_PORT";
    public static final String EXTRA_REG_INTERVAL = "com.ralsaren.extras.EXTRA_REG_INTERVAL";
    public static final String EXTRA_DISPATCH_ID = "com.ralsaren.extras.EXTRA_DISPATCH_ID";
    /** Held by this app alone (signature): the service's requests and the texts it hands on stay in the app. */
    private static final String PERMISSION_BROADCAST = "com.ralsaren.android.permission.BROADCAST";

    /**
     * Null until onBind constructs it and reset to null in onDestroy. It may still be null after a
     * failed bind, so the accessors below test it first.
     */
    protected TrboManager mTrboManager;

    /**
     * Maps each request action to one manager call, reading the arguments from the intent extras.
     * It is registered without a handler, so onReceive, and every manager call made here, runs on
     * the main thread.
     */
    private BroadcastReceiver mTrboServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerFactory.getLogger(getClass()).debug("" + intent.getAction());
            // A missing EXTRA_PTT reads as false, the same value that ACTION_PTT_KEY_UP passes.
            if (ACTION_SEND_PTT.equals(intent.getAction())) {
                boolean ptt = intent.getBooleanExtra(EXTRA_PTT, false);

                // PttState.NONE is only the default for getIntExtra; hasExtra below decides
                // whether a state is passed at all.
                int pttState = intent.getIntExtra(EXTRA_PTT_STATE, PttState.NONE);

                LoggerFactory.getLogger(TrboService.class).debug(ConversationActivity.TAG_DEBUG + " receiving bradcast ptt=" + ptt);
                // sendPtt(Context, boolean) sends no state: the call keeps its own
                if (intent.hasExtra(EXTRA_PTT_STATE)) mTrboManager.sendPtt(ptt, pttState); else mTrboManager.sendPtt(ptt);
            } else if (ACTION_PTT_KEY_DOWN.equals(intent.getAction())) {
                // The hardware key actions carry no extras: key down presses and key up releases.
                mTrboManager.sendPtt(true);
            } else if (ACTION_PTT_KEY_UP.equals(intent.getAction())) {
                mTrboManager.sendPtt(false);
            } else if (ACTION_END_CALL.equals(intent.getAction())) {
                mTrboManager.endCall();
            } else if (ACTION_CALL_EXTENSION.equals(intent.getAction())) {
                // The subscriber arrives as a Parcelable. EXTRA_GR_SUBSCR defaults to false, so a
                // missing flag places a non-group call.
                Subscriber subscriber = intent.getParcelableExtra(EXTRA_SUBSCRIBER);
                boolean isGroup = intent.getBooleanExtra(EXTRA_GR_SUBSCR, false);
                mTrboManager.makeExtensionCall(subscriber, isGroup);
            } else if (ACTION_SUBSCRIBE_GROUP.equals(intent.getAction())) {
                Subscriber subscriber = intent.getParcelableExtra(EXTRA_SUBSCRIBER);
                mTrboManager.subscribeGroup(subscriber);
            } else if (ACTION_UNSUBSCRIBE_GROUP.equals(intent.getAction())) {
                // This action carries no extra. When it comes from unsubscribe(), the stored group
                // has already been cleared and ACTION_SUBSCR_ENDED already sent.
                mTrboManager.endSubscription();
            } else if (ACTION_PAUSE_SUBSCRIPTION.equals(intent.getAction())) {
                mTrboManager.pauseSubscription();
            } else if (ACTION_RESUME_SUBSCRIPTION.equals(intent.getAction())) {
                mTrboManager.resumeSubscription();
            } else if (ACTION_TEXT_MESSAGE.equals(intent.getAction())) {
                TextMessage textMessage = intent.getParcelableExtra(EXTRA_TEXT_MESSAGE);
                mTrboManager.sendTextMessage(textMessage);
            } else if (ACTION_SET_RADIO_RANGE.equals(intent.getAction())) {
                // This action carries no extras. setRadioRange stores or clears the range in
                // Preferences before sending it, and the receiver's only response is to call
                // registerExtension.
                mTrboManager.registerExtension();
            } else if (ACTION_CHG_REG_INTERVAL.equals(intent.getAction())) {
                // -1 stands for a missing extra and is passed on unchanged; reregister() always
                // sets the extra.
                int interval = intent.getIntExtra(EXTRA_REG_INTERVAL, -1);
                mTrboManager.setRegisterInterval(interval);
            } else if (ACTION_SEND_ALARM.equals(intent.getAction())) {
                mTrboManager.sendAlarm();
            } else if (ACTION_SEND_CALL_ALERT.equals(intent.getAction())) {
                Subscriber subscriber = intent.getParcelableExtra(EXTRA_SUBSCRIBER);
                mTrboManager.sendCallAlert(subscriber);
            } else if (ACTION_DOWNLOAD_ATTACHMENT.equals(intent.getAction())) {
                // Only attachment ids travel in the intent. Each id is resolved back to its
                // database row here, with one sendAttachment call per id in array order.
                String[] attachIds = intent.getStringArrayExtra(EXTRA_ATTACHMENT_IDS);
                for (String attachId : attachIds) {
                    Attachment attachment = DatabaseHelper.get(context).getAttachmentByAttachId(attachId);
                    mTrboManager.sendAttachment(attachment);
                }
            } else if (ACTION_START_NMEA_MANAGER.equals(intent.getAction())) {
                mTrboManager.startLocationListener();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LoggerFactory.getLogger(getClass()).debug("service bound");
        String trboManager = intent.getStringExtra(EXTRA_TRBOMANAGER);
        String server = intent.getStringExtra(EXTRA_SERVER);
        String login = intent.getStringExtra(EXTRA_USER);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        String homeFolderPath = intent.getStringExtra(EXTRA_HOME_FOLDER);
        // For both int extras, -1 means absent and fails the check below, so the port and the
        // interval must be given explicitly.
        int port = intent.getIntExtra(EXTRA_PORT, -1);
        int regInterval = intent.getIntExtra(EXTRA_REG_INTERVAL, -1);
        String dispatchCenterId = intent.getStringExtra(EXTRA_DISPATCH_ID);
        DatabaseHelper helper = DatabaseHelper.get(this);
        helper.clearDispatchers();
        helper.clearGroups();
        helper.clearRadios();
        helper.clearJobCommands();
        // createAndInsertTextMessage later looks up a config by Preferences.getLogin, and no
        // message is written or sent if none is found.
        helper.insertOrReplace(new SubscriberConfig(null, login, 0, "", 0, 0));
        // A missing required extra throws out of onBind before the try block, so no auth error
        // broadcast is made for it.
        if ((trboManager == null) || (dispatchCenterId == null)
                || (server == null) || (login == null) || (password == null) || (port == -1)
                || (regInterval == -1))
            throw new IllegalArgumentException();

        // Any failure, from the class lookup through open(), is reported as an auth error
        // broadcast and the service stops itself. A null home folder path also ends here, because
        // new File(null) throws NullPointerException inside the try.
        try {
            // The manager implementation is chosen by the binding client via its class name
            Class<?> managerClass = Class.forName(trboManager);
            // The one that takes the values passed below: getConstructors() has no fixed order.
            Constructor managerConstructor = managerClass.getConstructor(TrboService.class, String.class, String.class,
                    String.class, int.class, int.class, String.class, com.ns.sip.ErrorHub.class, File.class);
            // The argument order must match the parameter list above; note that regInterval comes
            // before port.
            mTrboManager = (TrboManager) managerConstructor.newInstance(this, server, login,
                    password, regInterval, port, dispatchCenterId, TrboErrorHub.getInstance(),
                    new File(homeFolderPath));
            // open() runs only once construction has succeeded. If open() throws, mTrboManager is
            // already set, so onDestroy will still call unregisterAndClose on it.
            mTrboManager.open();
        } catch (Exception e) {
            TrboErrorHub.getInstance().broadcastAuthException(this, e);
            stopSelf();
        }

        // The binder is returned even after a failure, so clients should rely on the status
        // methods rather than assume a live connection.
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The registration lasts until onDestroy. The permission argument means broadcasts are
        // delivered only from senders that hold PERMISSION_BROADCAST.
        super.onCreate();
        LoggerFactory.getLogger(getClass()).debug("service created");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TAKE_CALL);
        intentFilter.addAction(ACTION_REJECT_CALL);
        intentFilter.addAction(ACTION_SEND_PTT);
        intentFilter.addAction(ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(ACTION_PTT_KEY_UP);
        intentFilter.addAction(ACTION_END_CALL);
        intentFilter.addAction(ACTION_CALL_EXTENSION);
        intentFilter.addAction(ACTION_SUBSCRIBE_GROUP);
        intentFilter.addAction(ACTION_UNSUBSCRIBE_GROUP);
        intentFilter.addAction(ACTION_PAUSE_SUBSCRIPTION);
        intentFilter.addAction(ACTION_RESUME_SUBSCRIPTION);
        intentFilter.addAction(ACTION_TEXT_MESSAGE);
        intentFilter.addAction(ACTION_SET_RADIO_RANGE);
        intentFilter.addAction(ACTION_CHG_REG_INTERVAL);
        intentFilter.addAction(ACTION_SEND_ALARM);
        intentFilter.addAction(ACTION_SEND_CALL_ALERT);
        intentFilter.addAction(ACTION_DOWNLOAD_ATTACHMENT);
        intentFilter.addAction(ACTION_START_NMEA_MANAGER);
        registerReceiver(mTrboServiceReceiver, intentFilter, PERMISSION_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        // Closes the manager before dropping the receiver. Setting the field to null makes the
        // query methods return false or null from then on.
        LoggerFactory.getLogger(getClass()).debug("service destroyed");
        if (mTrboManager != null) {
            mTrboManager.unregisterAndClose();
            mTrboManager = null;
        }
        // Pairs with the single registerReceiver call in onCreate for this service instance.
        unregisterReceiver(mTrboServiceReceiver);
        super.onDestroy();
    }

    /**
     * One binder per service instance, handed to every client by onBind.
     */
    private final IBinder mBinder = new TrboBinder();

    /**
     * A local binder: a client in the same process casts the returned IBinder to this type and
     * calls getService to use the query methods directly.
     */
    public class TrboBinder extends Binder {
        public TrboService getService() {
            return TrboService.this;
        }
    }

    /**
     * This and the status queries below return false, or null, when no manager exists, instead of
     * throwing.
     */
    public boolean isLicenseAllowed(License license) {
        return (mTrboManager != null) && mTrboManager.isLicenseAllowed(license);
    }

    public boolean isRegistered() {
        return (mTrboManager != null) && mTrboManager.isRegistered();
    }

    public boolean isAtLeastOneSuccessfulConnectPerformed() {
        return (mTrboManager != null) && mTrboManager.isAtLeastOneSuccessfulConnectPerformed();
    }

    public boolean isConnected() {
        return (mTrboManager != null) && mTrboManager.isConnected();
    }

    /**
     * The answer comes from hasActivePrivateCall only.
     */
    public boolean isInCall() {
        return (mTrboManager != null) && mTrboManager.hasActivePrivateCall();
    }

    public TrboAudioCall getActiveCall() {
        if (mTrboManager != null) {
            return mTrboManager.getActiveCall();
        } else {
            return null;
        }
    }

    /**
     * Unlike the other queries, this one has no fallback value and throws when there is no
     * manager. Checking isConnected() first avoids the exception, since isConnected() returns true
     * only when a manager is present.
     */
    public int getProtocolVersion() throws IllegalStateException {
        if (mTrboManager == null)
            throw new IllegalStateException();
        return mTrboManager.getProtocolVersion();
    }

    /**
     * Sends no EXTRA_PTT_STATE, so the receiver calls the one-argument sendPtt on the manager.
     */
    public static void sendPtt(Context context, boolean ptt) {
        LoggerFactory.getLogger(TrboService.class).debug(ConversationActivity.TAG_DEBUG + " service bradcasting ptt=" + ptt);
        Intent intent = new Intent(ACTION_SEND_PTT);
        intent.putExtra(EXTRA_PTT, ptt);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * With the state extra present, the receiver uses the two-argument manager call and passes
     * pttState through.
     */
    public static void sendPtt(Context context, boolean ptt, int pttState) {
        LoggerFactory.getLogger(TrboService.class).debug(ConversationActivity.TAG_DEBUG + " service bradcasting ptt=" + ptt);
        Intent intent = new Intent(ACTION_SEND_PTT);
        intent.putExtra(EXTRA_PTT, ptt);
        intent.putExtra(EXTRA_PTT_STATE, pttState);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * The flag is sent under EXTRA_PTT, and the service's own receiver does not listen for this
     * action.
     */
    public static void sendPttInProgress(Context context, boolean isProcessing) {
        Intent intent = new Intent(ACTION_SEND_PTT_PROCESSING);
        intent.putExtra(EXTRA_PTT, isProcessing);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Carries no extras; the receiver calls endCall on the manager.
     */
    public static void endCall(Context context) {
        Intent intent = new Intent(ACTION_END_CALL);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * The subscriber is stored as an extra and read back in the receiver with getParcelableExtra.
     */
    public static void sendCallAlert(Context context, Subscriber subscriber) {
        Intent intent = new Intent(TrboService.ACTION_SEND_CALL_ALERT);
        intent.putExtra(TrboService.EXTRA_SUBSCRIBER, subscriber);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Sends attachment ids rather than rows. With no attachments an empty array is sent, and the
     * receiver's loop then does nothing.
     */
    public static void downloadAttachment(Context context, Attachment ... attachments) {
        Intent intent = new Intent(TrboService.ACTION_DOWNLOAD_ATTACHMENT);
        String[] attachIds = new String[attachments.length];
        for (int i = 0; i < attachments.length; i++)
            attachIds[i] = attachments[i].getAttachId();
        intent.putExtra(TrboService.EXTRA_ATTACHMENT_IDS, attachIds);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Writes an outgoing message row for the target and links any given attachments to it. It
     * returns null, writing nothing, when no config exists for the stored login.
     */
    private static com.ralsaren.android.core.database.TextMessage createAndInsertTextMessage(Context context, Subscriber target,
                                                                                            String title, String message, boolean read, List<Attachment> attachments) {
        DatabaseHelper helper = DatabaseHelper.get(context);
        SubscriberConfig config = helper.getSubscriberConfigBySubscriberId(Preferences.getLogin(context));
        // Without a config row for Preferences.getLogin, no message is written, and both
        // sendMessage overloads that call this then skip sending.
        if (config == null)
            return null;
        // The target's id, name, type and system id fill the leading fields, and TYPE_LOCAL marks
        // the local side. Title, text, the current time and the read flag follow, and the config
        // id comes last.
        com.ralsaren.android.core.database.TextMessage textMessage = new com.ralsaren.android.core.database.TextMessage(null, target.getId(),
                target.getName(), target.getType(), target.getSystemId(), null, null, null, Subscriber.TYPE_LOCAL, title, message, Calendar.getInstance().getTime(),
                read, 0, null, null, null, config.getId());
        // The returned row id ties each attachment to this message, and each attachment is marked
        // outgoing before it is saved.
        long messageId = helper.insertOrReplace(textMessage);
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                attachment.setTextMessageId(messageId);
                attachment.setOutgoing(true);
                helper.insertOrReplace(attachment);
            }
        }
        return textMessage;
    }

    /**
     * Only the mobile client message's text is kept, with an empty title, no attachments and the
     * caller's read flag.
     */
    public static void sendMessage(Context context, Subscriber target, MobileClientMessage mobileClientMessage, boolean read) {
        com.ralsaren.android.core.database.TextMessage textMessage = createAndInsertTextMessage(context, target, "",
                mobileClientMessage.getText(), read, null);
        if (textMessage != null)
            sendMessage(context, textMessage);
    }

    /**
     * Messages sent through this overload are stored as already read.
     */
    public static void sendMessage(Context context, Subscriber target, String title, String message,
                                   List<Attachment> attachments) {
        com.ralsaren.android.core.database.TextMessage textMessage = createAndInsertTextMessage(context, target, title,
                message, true, attachments);
        if (textMessage != null)
            sendMessage(context, textMessage);
    }

    /**
     * Turns a stored row into a wire message. It assigns a fresh request id, marks the row
     * attempted, restamps the date and saves it, then gives each attachment a new id and
     * broadcasts the message.
     */
    public static void sendMessage(Context context, com.ralsaren.android.core.database.TextMessage textMessage) {
        DatabaseHelper helper = DatabaseHelper.get(context);
        int requestId;
        // Request ids range from 0 to Integer.MAX_VALUE - 1, because Math.random() is below 1 and
        // the cast truncates. For example, 0.5 gives 1073741823.5, stored as 1073741823. The loop
        // repeats until no stored message uses the id.
        do {
            requestId = (int) (Math.random() * Integer.MAX_VALUE);
        } while (helper.getTextMessageByRequestId(requestId) != null);
        textMessage.setRequestId(requestId);
        textMessage.setSendStatus(DatabaseContstants.MSG_ATTEMPTED);
        // The date is reset, so the stored time is when sending was attempted, not when the row
        // was created.
        textMessage.setDate(Calendar.getInstance().getTime());
        DatabaseHelper.get(context).insertOrReplace(textMessage);
        // The wire subscriber is rebuilt from the row's dialog type, id and name, which
        // createAndInsertTextMessage filled from the target.
        com.ralsaren.android.core.extention.message.parameters.Subscriber subscriber
                = new com.ralsaren.android.core.extention.message.parameters.Subscriber(
                textMessage.getDialogType(), textMessage.getDialogId(), textMessage.getDialogName());

        ArrayList<com.ralsaren.android.core.extention.message.parameters.Attachment> realAttachments
                = new ArrayList<>();
        // Each attachment gets a fresh UUID, retried until no stored attachment uses it. The same
        // id goes into the row and into the wire message, and the download path looks rows up by
        // that id.
        for (Attachment attachment : textMessage.getAttachmentList()) {
            String attachId;
            do {
                attachId = UUID.randomUUID().toString();
            } while (helper.getAttachmentByAttachId(attachId) != null);
            attachment.setAttachId(attachId);
            realAttachments.add(new com.ralsaren.android.core.extention.message.parameters.Attachment(
                    attachment.getAttachId(), attachment.getAttachName()));
            DatabaseHelper.get(context).update(attachment);
        }
        // Built from the row just saved, so the wire message carries the request id, subject and
        // text that the database now holds.
        TextMessage message = new TextMessage(subscriber, textMessage.getDialogSystemId(), requestId,
                textMessage.getSubject(), textMessage.getText(), realAttachments);
        Intent intent = new Intent(ACTION_TEXT_MESSAGE);
        // The cast selects the Parcelable overload of putExtra, matching getParcelableExtra in the
        // receiver.
        intent.putExtra(EXTRA_TEXT_MESSAGE, (Parcelable) message);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
        // A second broadcast, without extras, goes out on ACTION_GOT_TEXT_MESSAGE so that message
        // listeners can pick up the new row.
        context.sendBroadcast(new Intent(ACTION_GOT_TEXT_MESSAGE), PERMISSION_BROADCAST);
    }

    /**
     * Sends to ALL_DISPATCHERS without writing anything to the database and without the follow-up
     * ACTION_GOT_TEXT_MESSAGE. The request id is still checked against stored messages so it
     * cannot repeat one of theirs.
     */
    public static void writeMessageAllDispatchers(Context context, String title,
                                                  String message) {
        DatabaseHelper helper = DatabaseHelper.get(context);
        int requestId;
        do {
            requestId = (int) (Math.random() * Integer.MAX_VALUE);
        } while (helper.getTextMessageByRequestId(requestId) != null);
        TextMessage textMessage = new TextMessage(new com.ralsaren.android.core.extention.message.parameters.Subscriber(Subscriber.ALL_DISPATCHERS),
                Subscriber.ALL_DISPATCHERS.getSystemId(), requestId, title, message, null);
        Intent intent = new Intent(ACTION_TEXT_MESSAGE);
        intent.putExtra(EXTRA_TEXT_MESSAGE, (Parcelable) textMessage);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    public static void sendAlarm(Context context) {
        Intent intent = new Intent(ACTION_SEND_ALARM);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Job status goes out as a dispatcher-wide text whose title is "<JTS>#" plus the job tag and
     * whose body is the command text. For example, tag 42 gives the title "<JTS>#42".
     */
    public static void updateJobStatus(Context context, Job job, JobCommand jobCommand) {
        String title = "<JTS>#" + job.getTag();
        writeMessageAllDispatchers(context, title, jobCommand.getCommand());
    }

    /**
     * The range is stored only when both bounds are given; if either one is null, both are
     * cleared. The broadcast is sent in every case.
     */
    public static void setRadioRange(Context context, Long minId, Long maxId) {
        if ((minId != null) && (maxId != null)) {
            Preferences.putMinActiveRadioId(context, minId);
            Preferences.putMaxActiveRadioId(context, maxId);
        } else {
            Preferences.clearMinActiveRadioId(context);
            Preferences.clearMaxActiveRadioId(context);
        }
        Intent intent = new Intent(ACTION_SET_RADIO_RANGE);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Carries no extras; the receiver calls pauseSubscription on the manager.
     */
    public static void pauseSubscription(Context context) {
        Intent intent = new Intent(ACTION_PAUSE_SUBSCRIPTION);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Carries no extras; the receiver calls resumeSubscription on the manager.
     */
    public static void resumeSubscription(Context context) {
        Intent intent = new Intent(ACTION_RESUME_SUBSCRIPTION);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Local state changes immediately: the stored group is cleared and ACTION_SUBSCR_ENDED is sent
     * straight after the request, without waiting for the manager.
     */
    public static void unsubscribe(Context context) {
        Intent intent = new Intent(ACTION_UNSUBSCRIBE_GROUP);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
        Preferences.putSubscribedGroup(context, null);
        context.sendBroadcast(new Intent(ACTION_SUBSCR_ENDED), PERMISSION_BROADCAST);
    }

    /**
     * Only broadcasts the request; unlike unsubscribe, it stores nothing in Preferences.
     */
    public static void subscribe(Context context, Subscriber group) {
        Intent intent = new Intent(ACTION_SUBSCRIBE_GROUP);
        intent.putExtra(EXTRA_SUBSCRIBER, group);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Converts the database group with Subscriber.fromGroup and sends the same request.
     */
    public static void subscribe(Context context, Group group) {
        subscribe(context, Subscriber.fromGroup(group));
    }

    /**
     * The group flag travels in EXTRA_GR_SUBSCR; the receiver treats a missing flag as false.
     */
    public static void call(Context context, Subscriber subscriber, boolean isGroup) {
        Intent intent = new Intent(ACTION_CALL_EXTENSION);
        intent.putExtra(EXTRA_SUBSCRIBER, subscriber);
        intent.putExtra(EXTRA_GR_SUBSCR, isGroup);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * Carries no extras; the receiver calls startLocationListener on the manager.
     */
    public static void startLocationListener(Context context) {
        Intent intent = new Intent(ACTION_START_NMEA_MANAGER);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }

    /**
     * The interval goes under EXTRA_REG_INTERVAL, the same key onBind reads, and the receiver
     * passes it on to setRegisterInterval.
     */
    public static void reregister(Context context, int interval) {
        Intent intent = new Intent(ACTION_CHG_REG_INTERVAL);
        intent.putExtra(EXTRA_REG_INTERVAL, interval);
        context.sendBroadcast(intent, PERMISSION_BROADCAST);
    }
}
