/*
 * Handles SIP MESSAGE traffic carrying the application/mobile-extention content type. Outgoing
 * messages go through sendMessage, incoming ones through onCustomMessageReceived, and the outcome
 * of each sent message comes back through onCustomMessageDelivered. Each handler branches on the
 * concrete message class, writes the result to the local database through DatabaseHelper, and
 * informs the rest of the app with broadcast intents, activity starts or error-hub messages.
 * TrboManager holds the shared session state used throughout: connection status, licenses,
 * protocol version, queued and attachment sending, and data-session handling. The login stored in
 * Preferences selects the subscriber config that is attached to stored messages.
 */
package com.ralsaren.android.core.listener;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.ns.sip.PendingResponse;
import com.ns.sip.SipContent;
import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipManager;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.messages.SipMessageProcessor;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.JobCommand;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.SubscriberConfig;
import com.ralsaren.android.core.database.util.DatabaseContstants;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.MobileClientMessage;
import com.ralsaren.android.core.extention.message.TrboParser;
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
import com.ralsaren.android.core.extention.message.parameters.RadioNmea;
import com.ralsaren.android.core.extention.message.parameters.Subscriber;
import com.ralsaren.android.preferences.Preferences;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrboMessageProcessor extends SipMessageProcessor<BaseMessage> {

    public static final String MEDIA_SUBTYPE = "mobile-extention";
    public static final String MEDIA_TYPE = "application";

    private final TrboManager mTrboManager;
    private final Context mContext;

    /**
     * The parser is the shared TrboParser instance, so incoming bodies are decoded into
     * BaseMessage subclasses before the handlers below see them.
     */
    public TrboMessageProcessor(Context context, TrboManager trboManager, SipProfile localProfile, SipProfile remoteProfile) {
        super(TrboParser.getInstance(), localProfile, remoteProfile);
        mTrboManager = trboManager;
        mContext = context;
    }

    /**
     * Both paths post a SIP MESSAGE with the same content type. A DataSession goes through the
     * send overload that takes an extra argument of 10, and every other message uses the plain
     * overload.
     */
    public void sendMessage(SipManager sipManager, BaseMessage message) throws SipException {
        if (message instanceof DataSession) {
            send(sipManager, "MESSAGE", MEDIA_TYPE, MEDIA_SUBTYPE,
                    10, message);
        } else {
            send(sipManager, "MESSAGE", MEDIA_TYPE,
                    MEDIA_SUBTYPE, message);
        }
    }

    /**
     * The 200 is sent before any database work, so the sender already has its answer if later
     * processing throws. DataSession is the exception: its reply is built further down from the
     * processed session.
     */
    @Override
    public void onCustomMessageReceived(BaseMessage message, PendingResponse response) {
        // Data sessions are answered below; a Check is only acknowledged while connected
        if (!(message instanceof DataSession) && !(message instanceof Check && !mTrboManager.isConnected())){
            try {
                response.sendResponse(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DatabaseHelper dbHelper = DatabaseHelper.get(mContext);
        if (message instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message;
            // A text that builds a Job is stored only as a job. Otherwise a text that maps to a
            // MobileClientMessage is treated as a control notice. Anything else is stored as an
            // ordinary text together with its attachments.
            Job job = textMessage.buildJobEntity();
            // Built with the subscriber config matching the current login, which is null when no
            // config matches.
            com.ralsaren.android.core.database.TextMessage entity = textMessage.buildDatabaseEntity(
                    getSubscriber());
            if (job != null) {
                dbHelper.insertOrReplace(job);
                mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE"));
            } else {
                MobileClientMessage mobileClientMessage = textMessage.buildMobileClientMessage();
                if (mobileClientMessage != null) {
                    // The on-call and call-rejected notices are only shown to the user and are
                    // never stored. Any other control notice is both stored and shown.
                    if (mobileClientMessage == MobileClientMessage.CALL_ALERT_ON_CALL) {
                        mTrboManager.getErrorHub().broadcastStringError(mContext,
                                mContext.getString(R.string.the_subscriber_is_on_call_at_the_moment));
                    } else if (mobileClientMessage == MobileClientMessage.CALL_REJECTED) {
                        mTrboManager.getErrorHub().broadcastStringError(mContext,
                                mContext.getString(R.string.call_rejected));
                    } else {
                        dbHelper.insertOrReplace(entity);
                        mTrboManager.getErrorHub().broadcastStringError(mContext,
                                mobileClientMessage.getText());
                        mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE"));
                    }
                } else {
                    // When no entity could be built, nothing is stored and no broadcast is sent.
                    if (entity != null) {
                        // The row id returned here is written into each attachment, so every
                        // attachment points back to the stored message. The attachment inserts
                        // must therefore follow this insert.
                        long id = dbHelper.insertOrReplace(entity);
                        if (textMessage.hasAttachments()) {
                            List<Attachment> attachments = textMessage.buildAttachmentsEntity();
                            for (Attachment attachment : attachments) {
                                attachment.setTextMessageId(id);
                                attachment.setTransferManually(true);
                                dbHelper.insertOrReplace(attachment);
                            }
                        }
                        mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE"));
                    }
                }
            }
        } else if (message instanceof RegisterChanged) {
            RegisterChanged registerChanged = (RegisterChanged) message;
            DatabaseHelper helper = DatabaseHelper.get(mContext);
            List<Group> registerGroups = registerChanged.buildRegisterGroups();
            List<Group> unregisterGroups = registerChanged.buildUnregisterGroups();
            List<Radio> registerRadios = registerChanged.buildRegisterRadios();
            List<Radio> unregisterRadios = registerChanged.buildUnregisterRadios();
            List<Dispatcher> registerDispatchers = registerChanged.buildRegisterDispatchers();
            List<Dispatcher> unregisterDispatchers = registerChanged.buildUnregisterDispatchers();
            // The subscribed group is remembered as a pair of group id and system id, and both
            // must be present for the subscription check to run.
            Long subscribedGroupId = Preferences.getSubscribedGroupId(mContext);
            String subscribedGroupSystem = Preferences.getSubscribedGroupSystem(mContext);
            if (subscribedGroupId != null && subscribedGroupSystem != null) {
                // This lookup runs before the database writes below, so it reflects the state
                // before this update. If the group is not stored yet and this update registers it,
                // the code subscribes, or only saves the preference while subscription is paused.
                // If the group is already stored and this update unregisters it, the code
                // unsubscribes.
                Group subscribedGroup = helper.getGroup(subscribedGroupId, subscribedGroupSystem);
                if (subscribedGroup == null) {
                    for (Group group : registerGroups) {
                        if (group.getGroupId() == subscribedGroupId && group.getSystemId().equals(subscribedGroupSystem)) {
                            if (!mTrboManager.isSubscriptionPaused()) {
                                TrboService.subscribe(mContext, group);
                            } else {
                                Preferences.putSubscribedGroup(mContext, group);
                            }
                            break;
                        }
                    }
                } else {
                    for (Group group : unregisterGroups) {
                        if (group.getGroupId() == subscribedGroupId && group.getSystemId().equals(subscribedGroupSystem)) {
                            TrboService.unsubscribe(mContext);
                            break;
                        }
                    }
                }
            }
            // Deletes run before inserts, so an entity that appears in both an unregister list and
            // a register list ends up present.
            dbHelper.delete(unregisterGroups);
            dbHelper.delete(unregisterRadios);
            dbHelper.delete(unregisterDispatchers);
            dbHelper.delete(registerChanged.buildUnregisterJobStatus());
            dbHelper.insertOrReplace(registerGroups);
            dbHelper.insertOrReplace(registerRadios);
            dbHelper.insertOrReplace(registerDispatchers);
            dbHelper.insertOrReplace(registerChanged.buildRegisterJobStatus());
            if (registerChanged.hasRegisterDispatchers() || registerChanged.hasUnregisterDispatchers()) {
                // The array holds the registered ids first and then the unregistered ids. For
                // example, 2 registered and 1 unregistered dispatcher give indices 0 and 1 for the
                // registered ones and 2 for the unregistered one. The intent does not say where
                // the split falls.
                long[] ids = new long[registerDispatchers.size() + unregisterDispatchers.size()];
                int i = 0;
                for (Dispatcher dispatcher : registerDispatchers) {
                    ids[i++] = dispatcher.getId();
                }
                for (Dispatcher dispatcher : unregisterDispatchers) {
                    ids[i++] = dispatcher.getId();
                }
                Intent intent = new Intent("com.ralsaren.action.ACTION_REGISTER_DISPATCHER");
                intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBERS", ids);
                mContext.sendBroadcast(intent);
            }
            if (registerChanged.hasRegisterRadios() || registerChanged.hasUnregisterRadios()) {
                long[] ids = new long[registerRadios.size() + unregisterRadios.size()];
                int i = 0;
                for (Radio radio : registerRadios) {
                    ids[i++] = radio.getId();
                }
                for (Radio radio : unregisterRadios) {
                    ids[i++] = radio.getId();
                }
                Intent intent = new Intent("com.ralsaren.action.ACTION_REGISTER_RADIO");
                intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBERS", ids);
                mContext.sendBroadcast(intent);
            }
            if (registerChanged.hasRegisterGroups() || registerChanged.hasUnregisterGroups()) {
                long[] ids = new long[registerGroups.size() + unregisterGroups.size()];
                int i = 0;
                for (Group group : registerGroups) {
                    // Groups report getGroupId, while the dispatcher and radio blocks above use
                    // getId.
                    ids[i++] = group.getGroupId();
                }
                for (Group group : unregisterGroups) {
                    ids[i++] = group.getGroupId();
                }
                Intent intent = new Intent("com.ralsaren.action.ACTION_REGISTER_GROUP");
                intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBERS", ids);
                mContext.sendBroadcast(intent);
            }
        } else if (message instanceof LocationChanged) {
            LocationChanged locationChanged = (LocationChanged) message;
            // Only radios already in the database get their position updated, and unknown ids are
            // skipped. The broadcast is sent even when no radio changed.
            for (RadioNmea nmea : locationChanged.getNmeas()) {
                Radio radio = dbHelper.getRadio(nmea.getId());
                if (radio != null) {
                    radio.setLat(nmea.getNmea().getLatitude());
                    radio.setLng(nmea.getNmea().getLongitude());
                    dbHelper.insertOrReplace(radio);
                }
            }
            mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_LOCATION_CHANGED"));
        } else if (message instanceof CallAlert) {
            CallAlert callAlert = (CallAlert) message;
            sendGotCallAlert(mContext, callAlert.getSource());
        } else if (message instanceof Alarm) {
            Alarm alarm = (Alarm) message;
            // The alarm flag is stored only for a known radio, but the alarm screen is started in
            // either case.
            Radio radio = dbHelper.getRadio(alarm.getSource().getId());
            if (radio != null) {
                radio.setAlarm(true);
                dbHelper.insertOrReplace(radio);
            }
            sendGotAlarm(mContext, alarm.getSource());
        } else if (message instanceof TextMessageAck) {
            TextMessageAck ack = (TextMessageAck) message;
            Integer requestId = ack.getRequestId();
            // The request id links this ack to the stored outgoing text. It stays set after a SENT
            // delivery result in onCustomMessageDelivered so that this ack can still find the
            // text.
            com.ralsaren.android.core.database.TextMessage entity = dbHelper.getTextMessageByRequestId(requestId);
            if (entity != null) {
                if (ack.getSuccess() == 1) {
                    entity.setSendStatus(DatabaseContstants.MSG_DELIVERED);
                } else {
                    entity.setSendStatus(DatabaseContstants.MSG_ERROR);
                    entity.setErrorMessage(ack.getReason());
                }
                // Clearing the request id means a repeated ack with the same id no longer matches
                // this text.
                entity.setRequestId(null);
                dbHelper.insertOrReplace(entity);
                // delivered now, so its attachments may go
                mTrboManager.sendAttachments();
            }
            mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_TEXT_DELIVERY_CHANGE"));
        } else if (message instanceof Unregister) {
            // An Unregister from the server makes the manager restart the session with close
            // followed by open. A failure to reopen is reported as an authentication error.
            mTrboManager.close();
            try {
                mTrboManager.open();
            } catch (Exception e) {
                TrboErrorHub.getInstance().broadcastAuthException(mContext,  e);
            }
        } else if (message instanceof DataSession) {
            // The session is processed with code 200 and no error or session id. The returned
            // session, if any, becomes the response body, and a null result gives a bare 200.
            DataSession dataSession = mTrboManager.processDataSession(200, null, null, (DataSession) message);
            try {
                if (dataSession != null) {
                    SipContent content = new SipContent(MEDIA_TYPE, MEDIA_SUBTYPE, dataSession.toString());
                    response.sendResponse(200, content);
                } else {
                    response.sendResponse(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message instanceof CallAlertAck) {
            CallAlertAck callAlertAck = (CallAlertAck) message;
            boolean alarmConfirmationEnabled = Preferences.isAlarmAlertConfirmation(mContext);
            // Delivery confirmations for call alerts are shown only when the alarm-alert
            // confirmation preference is on.
            if (alarmConfirmationEnabled) {
                if (callAlertAck.isSuccess()) {
                    mTrboManager.getErrorHub().broadcastStringError(mContext, mContext.getString(R.string.alert_has_been_delivered));
                } else {
                    mTrboManager.getErrorHub().broadcastStringError(mContext, mContext.getString(R.string.alert_delivery_error_format, callAlertAck.getReason()));
                }
            }
        }
    }

    /**
     * Receives the original message, the parsed response body if one exists, and the SIP status
     * code. The result is true on every path except the data-session branch, which returns false
     * when the code is 100.
     */
    @Override
    public boolean onCustomMessageDelivered(BaseMessage message, BaseMessage response, int errorCode, String errorMessage) {
        DatabaseHelper dbHelper = DatabaseHelper.get(mContext);
        if (message instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message;
            Job job = textMessage.buildJobEntity();
            if (job != null) {
                // Only a 200 changes a job. The stored job is found by its tag, and its status is
                // taken from the first job command whose text equals the sent text. Failures and
                // unmatched commands leave the job unchanged.
                if (errorCode == 200) {
                    job = dbHelper.getJob(job.getTag());
                    String command = textMessage.getText();
                    JobCommand jobCommand = dbHelper.getFirstJobCommandByCommandText(command);
                    if (jobCommand != null) {
                        job.setStatus(jobCommand.getStatus());
                        dbHelper.update(job);
                        mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_UPDATE_JOBS_MESSAGE"));
                    }
                }
            } else {
                Integer requestId = textMessage.getRequestId();
                com.ralsaren.android.core.database.TextMessage entity = dbHelper.getTextMessageByRequestId(requestId);
                if (entity != null) {
                    if (errorCode == 200) {
                        // Targets of type 2 or 0 are marked delivered at once, and their request
                        // id is cleared. Any other target type becomes SENT and keeps its request
                        // id, so that the later TextMessageAck can move it to delivered or error.
                        if (textMessage.getTarget().getType() == 2 || textMessage.getTarget().getType() == 0) {
                            entity.setSendStatus(DatabaseContstants.MSG_DELIVERED);
                            entity.setRequestId(null);
                        } else {
                            entity.setSendStatus(DatabaseContstants.MSG_SENT);
                        }
                    } else {
                        // On failure, the SIP error text is stored on the message, and the request
                        // id is cleared so no later ack matches it.
                        entity.setSendStatus(DatabaseContstants.MSG_ERROR);
                        entity.setErrorMessage(errorMessage);
                        entity.setRequestId(null);
                    }
                    dbHelper.insertOrReplace(entity);
                    // Attachment sending is triggered only for messages that have attachments,
                    // whether the send succeeded or failed.
                    if (textMessage.hasAttachments()) {
                        mTrboManager.sendAttachments();
                    }
                    mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_TEXT_DELIVERY_CHANGE"));
                }
            }
        } else if (message instanceof Alarm) {
            boolean alarmConfirmationEnabled = Preferences.isAlarmAlertConfirmation(mContext);
            if (alarmConfirmationEnabled) {
                if (errorCode == 200) {
                    mTrboManager.getErrorHub().broadcastStringError(mContext, mContext.getString(R.string.alarm_has_been_delivered));
                } else {
                    mTrboManager.getErrorHub().broadcastSipErrorCode(mContext, errorCode, errorMessage);
                }
            }
        } else if (message instanceof CallAlert) {
            CallAlert callAlert = (CallAlert) message;
            // Only call alerts to a target of type 2 produce a delivery confirmation.
            if (callAlert.getTarget().getType() == 2) {
                boolean alarmConfirmationEnabled = Preferences.isAlarmAlertConfirmation(mContext);
                if (alarmConfirmationEnabled) {
                    if (errorCode == 200) {
                        mTrboManager.getErrorHub().broadcastStringError(mContext, mContext.getString(R.string.alert_has_been_delivered));
                    } else {
                        mTrboManager.getErrorHub().broadcastSipErrorCode(mContext, errorCode, errorMessage);
                    }
                }
            }
        } else if (message instanceof Register) {
            // A 200 with a parsed body completes registration. Licenses are stored first, so the
            // Location check below sees the licenses from this response. Then the protocol version
            // is set, and only after that are queued messages and attachments flushed.
            if (errorCode == 200) {
                if (response != null) {
                    Register register = (Register) response;
                    if (register.getLicenses() != null) {
                        mTrboManager.setLicenses(register.getLicenses().getLicenses());
                    }
                    if (mTrboManager.isLicenseAllowed(License.Location)) {
                        Integer locationInterval = register.getLocationInterval();
                        if (locationInterval != null) {
                            // The server value is scaled by 1000, so 30 becomes 30000 before the
                            // location listener starts.
                            mTrboManager.setLocationInterval(locationInterval * 1000);
                            mTrboManager.startLocationListener();
                        }
                    }
                    Integer protocolVersion = register.getProtocolVersion();
                    // A response without a protocol version is treated as version 1.
                    if (protocolVersion == null) {
                        protocolVersion = 1;
                    }
                    mTrboManager.setProtocolVersion(protocolVersion);
                    mTrboManager.sendQueuedMessages();
                    mTrboManager.sendAttachments();
                    mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_SERVICES"));
                } else {
                    // A 200 without a parsable body ends the session and reports an authentication
                    // error with code -5.
                    mTrboManager.unregisterAndClose();
                    TrboErrorHub.getInstance().broadcastAuthSipErrorCode(mContext,
                            -5, "The server is not RalsaRen");
                }
            } else {
                // Any non-200 result drops back to protocol version 1 and sends the registration
                // again.
                mTrboManager.setProtocolVersion(1);
                mTrboManager.registerExtension();
            }
        } else if (message instanceof DataSession|| response instanceof DataSession) {
            // This branch is entered when either side is a DataSession. The session id comes from
            // the sent message when that is a DataSession, and otherwise from the response.
            DataSession dataSession = (DataSession) response;
            String sessionId;
            if (message != null && message instanceof DataSession) {
                sessionId = ((DataSession) message).getSessionId();
            } else {
                sessionId = dataSession.getSessionId();
            }
            mTrboManager.processDataSession(errorCode, errorMessage, sessionId, dataSession);
            // Code 100 gives false here, while every other code gives true.
            return errorCode != 100;
        } else if (message instanceof LocationInfo) {
            LocationInfo locationInfo = (LocationInfo) message;
            // The manager receives the sent NMEA list with the status code and decides how to
            // handle delivery of the position reports.
            mTrboManager.processNmeaDelivery(locationInfo.getNmeas(), errorCode);
        }
        return true;
    }

    @Override
    public void onCustomErrorReceived(String errorMessage, int errorCode) {
        // SIP errors that are not tied to a specific message are passed straight to the error hub.
        mTrboManager.getErrorHub().broadcastSipErrorCode(mContext, errorCode, errorMessage);
    }

    /**
     * An active private call is ended first, so the alarm screen takes over.
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep the screen out of the back stack and the
     * recent-apps list.
     */
    private void sendGotAlarm(Context context, Subscriber radio) {
        if (mTrboManager.hasActivePrivateCall()) {
            TrboService.endCall(context);
        }
        Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_ALARM");
        intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBER", radio.buildSubscriber());
        // setFlags replaces any existing flags, and the two addFlags calls then add to it, so the
        // order matters.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * With no private call active, the alert screen is shown. During a call, the alert is stored
     * as a local text that carries the current time, and the sender is answered with
     * CALL_ALERT_ON_CALL. That is the same value the TextMessage branch above turns into the
     * on-call notice.
     */
    private void sendGotCallAlert(Context context, Subscriber radio) {
        if (!mTrboManager.hasActivePrivateCall()) {
            Intent intent = new Intent("com.ralsaren.action.ACTION_GOT_CALL_ALERT");
            intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBER", radio.buildSubscriber());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } else {
            Date messageDate = new Date();
            String message = "The subscriber sent you a call alert at "
                    + Preferences.DEFAULT_DATE_FORMAT_SHORT.format(messageDate);
            // The last argument is the id of the current subscriber config, taken from
            // getSubscriberId.
            com.ralsaren.android.core.database.TextMessage textMessage = new com.ralsaren.android.core.database.TextMessage(null,
                    radio.getId(), radio.getName(), radio.getType(),
                    null, null, Long.valueOf(radio.getId()), radio.getName(),
                    radio.getType(), null, message, messageDate,
                    false, 0, null, null,
                    null, Long.valueOf(getSubscriberId()));
            DatabaseHelper.get(context).insertOrReplace(textMessage);
            // The final false is passed through to TrboService.sendMessage together with the
            // notice value.
            TrboService.sendMessage(context, radio.buildSubscriber(), MobileClientMessage.CALL_ALERT_ON_CALL, false);
            context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE"));
        }
    }

    /**
     * Finds the config for the stored login and returns its row id. When no config matches, it
     * returns the fixed value 112.
     */
    private long getSubscriberId() {
        String subscriberId = Preferences.getLogin(mContext);
        SubscriberConfig subscriberConfig = DatabaseHelper.get(mContext).getSubscriberConfigBySubscriberId(subscriberId);
        if (subscriberConfig != null) {
            return subscriberConfig.getId();
        } else {
            return 112;
        }
    }

    /**
     * Returns null when no subscriber config matches the stored login.
     */
    private SubscriberConfig getSubscriber() {
        String subscriberId = Preferences.getLogin(mContext);
        return DatabaseHelper.get(mContext).getSubscriberConfigBySubscriberId(subscriberId);
    }

    /**
     * Applies a job status change from a command text, as in the job branch of
     * onCustomMessageDelivered. When no job command matches the text yet, the pair is kept so that
     * onJobCommandInserted can try it again.
     */
    private static class DeliveredJobProcessor {

        private final Context mContext;
        private final DatabaseHelper dbHelper;
        /**
         * Pending pairs of command text and stored job. android.util.Pair compares both members,
         * so an identical pair is kept only once.
         */
        private final Set<Pair<String, Job>> mReceivedJobs;

        private DeliveredJobProcessor(Context context) {
            mContext = context;
            dbHelper = DatabaseHelper.get(mContext);
            mReceivedJobs = new HashSet<>();
        }

        /**
         * The job is reloaded by tag, so the status is written to the stored row rather than to
         * the job passed in.
         */
        private void processJob(String commandText, Job job) {
            Job dbJob = dbHelper.getJob(job.getTag());
            JobCommand jobCommand = dbHelper.getFirstJobCommandByCommandText(commandText);
            if (jobCommand != null) {
                dbJob.setStatus(jobCommand.getStatus());
                dbHelper.update(dbJob);
                mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_UPDATE_JOBS_MESSAGE"));
            } else {
                mReceivedJobs.add(new Pair<>(commandText, dbJob));
            }
        }

        /**
         * Retries every pending pair against the job commands that are currently stored.
         */
        private void onJobCommandInserted() {
            for (Pair<String, Job> pair : mReceivedJobs) {
                processJob(pair.first, pair.second);
            }
        }
    }
}
