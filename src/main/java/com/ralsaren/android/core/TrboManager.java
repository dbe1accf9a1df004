/*
 * Holds one SIP session for the app. It builds the local and peer SIP profiles, opens a
 * TrboSipManager wired to the registration, message and incoming-call listeners, and tracks at
 * most one private audio call and one group-subscription call. The two calls take turns: starting
 * a private call ends the subscription, and ending the private call brings the stored group
 * subscription back unless it was paused. open() must run before anything that uses mSipManager,
 * and close() or unregisterAndClose() sets it back to null. On close, queued text messages and
 * call alerts are saved to Preferences so that sendQueuedMessages can send them again later.
 */
package com.ralsaren.android.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.ns.sip.BaseMultiPttButtonBroadcastReceiver;
import com.ns.sip.ErrorHub;
import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.listeners.CloseUnregisterListener;
import com.ralsaren.android.ConversationActivity;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.core.extention.TrboAudioCall;
import com.ralsaren.android.core.extention.TrboSipManager;
import com.ralsaren.android.core.extention.filetransfer.FileTransferManager;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.messages.Alarm;
import com.ralsaren.android.core.extention.message.messages.CallAlert;
import com.ralsaren.android.core.extention.message.messages.DataSession;
import com.ralsaren.android.core.extention.message.messages.LocationInfo;
import com.ralsaren.android.core.extention.message.messages.Register;
import com.ralsaren.android.core.extention.message.messages.TextMessage;
import com.ralsaren.android.core.extention.message.messages.VoiceCall;
import com.ralsaren.android.core.listener.CallListener;
import com.ralsaren.android.core.listener.NewCallListener;
import com.ralsaren.android.core.listener.RegistrationListener;
import com.ralsaren.android.core.listener.SubscriptionListener;
import com.ralsaren.android.core.listener.TrboMessageProcessor;
import com.ralsaren.android.preferences.Preferences;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.obriza.SessionDescription;

import org.slf4j.LoggerFactory;

public class TrboManager {
    /**
     * Used as the timeout for making and answering calls, and also passed as the first argument to
     * every ErrorHub.broadcast call in this class.
     */
    private static final int CALL_TIMEOUT = 3;
    private static final int REGISTER_TIMEOUT = 1;
    /**
     * Added to the register interval to get the registration expiry, so the expiry stays 10 above
     * the refresh interval; for example, an interval of 60 gives expires 70.
     */
    private static final int REGISTRATION_EXPIRES = 10;
    private static final String PROTOCOL_UDP = "UDP";
    private static final String USER_AGENT = "com.ralsaren.android/1.3.0/release";

    /**
     * Null until open() and again after closeInternal(). rejectCall, sendMessage and
     * setProtocolVersion use it directly, so they depend on open() having run first.
     */
    protected TrboSipManager mSipManager;
    protected final TrboService mTrboService;
    protected final SipProfile mLocalProfile;
    protected final SipProfile mPeerProfile;
    protected final TrboMessageProcessor mTrboMessageProcessor;
    protected final RegistrationListener mRegistrationListener;
    protected final FileTransferManager mTransferManager;
    protected final NewCallListener mNewCallListener;
    protected final ErrorHub mErrorHub;
    protected final File mWorkingDir;
    protected final Set<License> mLicenses;
    /**
     * The single private call. While it is non-null, new outgoing and incoming private calls are
     * refused and no group subscription is started.
     */
    protected SipAudioCall mActivePrivateCall;
    /**
     * The group subscription call. subscribeGroup refuses to start a second one while this is set.
     */
    protected SipAudioCall mActiveSubscription;
    protected NmeaManager mNmeaManager;
    protected int mProtocolVersion = TrboProtocolVersion.VERSION_ACTUAL;
    protected int mLocationInterval;
    /**
     * Set by pauseSubscription; it stops the subscription from coming back automatically when a
     * private call ends.
     */
    protected boolean mSubscriptionPaused;

    /**
     * The local profile registers on its own over UDP without keep-alives; its expiry is
     * regInterval + REGISTRATION_EXPIRES.
     */
    public TrboManager(TrboService trboService,
                       String server, String sipId, String pass, int regInterval, int port,
                       String systemId, ErrorHub errorHub, File ftWD) throws ParseException, SipException {
        mTrboService = trboService;
        mLocalProfile = new SipProfile.Builder(sipId, server)
                .setPassword(pass)
                .setAutoRegistration(true)
                .setPort(port)
                .setSendKeepAlive(false)
                .setProtocol(PROTOCOL_UDP)
                .setExpires(regInterval + REGISTRATION_EXPIRES)
                .setRegisterInterval(regInterval)
                .setRegisterTimeout(REGISTER_TIMEOUT)
                .build();
        // The peer is addressed by systemId, or by the user's own sipId when systemId is null, on
        // the same server and port.
        mPeerProfile = new SipProfile.Builder(systemId != null ? systemId : sipId, server)
                .setPort(port)
                .setProtocol(PROTOCOL_UDP)
                .build();
        mRegistrationListener = new RegistrationListener(trboService, this,
                server, sipId, pass, port, systemId);
        mTrboMessageProcessor = new TrboMessageProcessor(trboService, this, mLocalProfile, mPeerProfile);
        mTransferManager = new FileTransferManager(trboService, this);
        mNewCallListener = new NewCallListener(trboService, this);
        mErrorHub = errorHub;
        mWorkingDir = ftWD;
        mLicenses = new HashSet<>();
    }

    /**
     * Builds a manager with a new register interval that shares the listeners, message processor,
     * transfer manager and the same license Set instance as the given one, so setLicenses on
     * either changes both. The shared collaborators still refer to the manager they were created
     * with. mSipManager, calls, location manager and location interval are not carried over, and
     * the protocol version starts again at VERSION_ACTUAL.
     */
    public TrboManager(TrboManager manager, int registerInterval) {
        mTrboService = manager.mTrboService;
        mLocalProfile = new SipProfile.Builder(manager.mLocalProfile)
                .setRegisterInterval(registerInterval).build();
        mPeerProfile = manager.mPeerProfile;
        mRegistrationListener = manager.mRegistrationListener;
        mTrboMessageProcessor = manager.mTrboMessageProcessor;
        mTransferManager = manager.mTransferManager;
        mNewCallListener = manager.mNewCallListener;
        mErrorHub = manager.mErrorHub;
        mWorkingDir = manager.mWorkingDir;
        mLicenses = manager.mLicenses;
    }

    /**
     * Creates a new TrboSipManager on each call. mRegistrationListener is passed in two of the
     * listener positions.
     */
    public void open() throws SipException {
        mSipManager = TrboSipManager.newInstance(mTrboService);
        mSipManager.open(mLocalProfile, mRegistrationListener,
                mTrboMessageProcessor,
                mNewCallListener,
                mRegistrationListener,
                USER_AGENT);
    }

    /**
     * Returns false both before open() and when the registration check throws.
     */
    public boolean isRegistered() {
        try {
            return mSipManager != null && mSipManager.isRegistered(mLocalProfile.getUriString());
        }
        catch (SipException e) {
            //ignore
        }
        return false;
    }

    public boolean isAtLeastOneSuccessfulConnectPerformed() {
        return mRegistrationListener.isAtLeastOneSuccessfulConnectPerformed();
    }

    public boolean isConnected() {
        return mRegistrationListener.isConnected();
    }

    /**
     * Rejects an offered call by taking it and ending it at once. Any failure is reported through
     * the error hub instead of being thrown.
     */
    public void rejectCall(String callId, SessionDescription offerSd) {
        try {
            SipAudioCall call = mSipManager.takeAudioCall(callId, offerSd, null);
            call.endCall();
        }
        catch (Exception ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, TrboErrorHub.getCallExceptionDescription(ex, mTrboService));
        }
    }

    /**
     * Returns without doing anything when the RECORD_AUDIO permission is missing or a private call
     * already exists. The subscription is ended before the call is answered. If answering fails,
     * the half-set-up call is ended and cleared, and the subscription resumes unless paused. If
     * the take itself throws, mActivePrivateCall is still null, so the cleanup and the resume are
     * both skipped.
     */
    public synchronized void tryTakeAudioCall(String callId, SessionDescription offerSd, VoiceCall vc, SipAudioCall.Listener listener) {
        if (ActivityCompat.checkSelfPermission(mTrboService, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LoggerFactory.getLogger(getClass()).debug("do not have RECORD_AUDIO permission");
            return;
        }
        if (mActivePrivateCall != null) {
            return;
        }
        try {
            endSubscription();
            mActivePrivateCall = mSipManager.takeAudioCallExtention(callId, offerSd, vc, listener);
            mActivePrivateCall.answerCall(CALL_TIMEOUT);
        }
        catch (Exception ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, TrboErrorHub.getCallExceptionDescription(ex, mTrboService));
            if (mActivePrivateCall != null) {
                try {
                    mActivePrivateCall.endCall();
                } catch (SipException e) {
                    //ignore
                }
                mActivePrivateCall = null;
                if (!mSubscriptionPaused) {
                    resumeSubscription();
                }
            }
        }
    }

    public void close() {
        closeInternal(false);
    }

    public void unregisterAndClose() {
        closeInternal(true);
    }

    /**
     * endSubscription runs after endCall because ending the call may resubscribe through
     * resumeSubscription. Unregistering happens only when it is asked for and the registration is
     * active; otherwise the SIP manager is just closed.
     */
    private void closeInternal(boolean withUnregister) {
        mRegistrationListener.disconnect();
        mTransferManager.destroy();
        endCall();
        endSubscription();
        if (mNmeaManager != null) {
            mNmeaManager.removeUpdates();
            mNmeaManager = null;
        }
        if (mTrboMessageProcessor != null) {
            // The queued set is filtered in place so that only TextMessage and CallAlert entries
            // are stored for resending. All other queued messages are dropped.
            Set<BaseMessage> pendingMessages = mTrboMessageProcessor.getQueuedMessages();
            mTrboMessageProcessor.clearQueuedMessages();
            // only text messages and call alerts are kept for resending
            Iterator<BaseMessage> i = pendingMessages.iterator();
            while (i.hasNext()) {
                BaseMessage baseMessage = i.next();
                if (!(baseMessage instanceof TextMessage) && !(baseMessage instanceof CallAlert)) {
                    i.remove();
                }
            }
            Preferences.putPendingMessages(mTrboService, pendingMessages);
        }
        // With withUnregister true but no active registration, this falls through to the plain
        // close branch.
        if (withUnregister && isRegistered()) {
            try {
                mSipManager.unregister(mLocalProfile,
                        new CloseUnregisterListener(mSipManager, mLocalProfile.getUriString()));
            }
            catch (SipException ex) {
                mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
            }
        }
        else if (mSipManager != null) {
            try {
                mSipManager.close(mLocalProfile.getUriString());
            } catch (SipException ex) {
                mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
            }
        }
        mSipManager = null;
    }

    /**
     * Only acts on a private call that is a TrboAudioCall. If the call is not yet in a call and
     * the button is released, the call is ended and the subscription resumes unless paused.
     * Otherwise the PTT state is forwarded to the call. An endCall failure leaves
     * mActivePrivateCall set.
     */
    private synchronized void sendPttPrivateCall(boolean ptt) {
        if (hasActivePrivateCall() && mActivePrivateCall instanceof TrboAudioCall) {
            TrboAudioCall trboAudioCall = (TrboAudioCall) mActivePrivateCall;
            LoggerFactory.getLogger(TrboManager.class).debug(ConversationActivity.TAG_DEBUG +
                    " manager isAudioCall=" + trboAudioCall.isInCall() + " ptt=" + ptt);
            if (!trboAudioCall.isInCall() && !ptt) {
                try {
                    mActivePrivateCall.endCall();
                    LoggerFactory.getLogger(TrboManager.class).debug("ended call " + mActivePrivateCall);
                    mActivePrivateCall = null;
                    if (!mSubscriptionPaused) {
                        resumeSubscription();
                    }
                }
                catch (SipException ex) {
                    mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
                    LoggerFactory.getLogger(TrboManager.class).error(" error=" + ex.getMessage() + " ptt=" + ptt);
                }
            }
            else {
                trboAudioCall.sendPtt(ptt);
                LoggerFactory.getLogger(TrboManager.class).debug(ConversationActivity.TAG_DEBUG +
                        " manager send ptt audiocall ptt=" + ptt);
            }
        }
    }

    /**
     * Same decision as the one-argument overload, except that the PTT is forwarded together with
     * currentPttState.
     */
    private synchronized void sendPttPrivateCall(boolean ptt, int currentPttState) {
        if (hasActivePrivateCall() && mActivePrivateCall instanceof TrboAudioCall) {
            TrboAudioCall trboAudioCall = (TrboAudioCall) mActivePrivateCall;
            LoggerFactory.getLogger(TrboManager.class).debug(ConversationActivity.TAG_DEBUG +
                    " manager isAudioCall=" + trboAudioCall.isInCall() + " ptt=" + ptt);
            if (!trboAudioCall.isInCall() && !ptt) {
                try {
                    mActivePrivateCall.endCall();
                    LoggerFactory.getLogger(TrboManager.class).debug("ended call " + mActivePrivateCall);
                    mActivePrivateCall = null;
                    if (!mSubscriptionPaused) {
                        resumeSubscription();
                    }
                }
                catch (SipException ex) {
                    mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
                    LoggerFactory.getLogger(TrboManager.class).error(" error=" + ex.getMessage() + " ptt=" + ptt);
                }
            }
            else {
                trboAudioCall.sendPtt(ptt, currentPttState);
                LoggerFactory.getLogger(TrboManager.class).debug(ConversationActivity.TAG_DEBUG +
                        " manager send ptt audiocall ptt=" + ptt);
            }
        }
    }

    /**
     * Forwards PTT only when the subscription is a TrboAudioCall. Other call types ignore it.
     */
    private void sendPttSubscribedGroup(boolean ptt) {
        if (hasActiveSubscription() && mActiveSubscription instanceof TrboAudioCall) {
            ((TrboAudioCall) mActiveSubscription).sendPtt(ptt);
        }
    }

    /**
     * A private call takes priority; PTT reaches the subscribed group only when there is no
     * private call.
     */
    public void sendPtt(boolean ptt) {
        LoggerFactory.getLogger(TrboManager.class).debug(ConversationActivity.TAG_DEBUG + " ptt=" + ptt +
                " manager hasActivePrivateCall=" + hasActivePrivateCall());
        if (hasActivePrivateCall()) {
            sendPttPrivateCall(ptt);
        }
        else {
            sendPttSubscribedGroup(ptt);
        }
    }

    public void sendPtt(boolean ptt, int currentPttState) {
        LoggerFactory.getLogger(TrboManager.class).debug(ConversationActivity.TAG_DEBUG +
                " ptt=" + ptt + " manager hasActivePrivateCall=" + hasActivePrivateCall());
        if (hasActivePrivateCall()) {
            sendPttPrivateCall(ptt, currentPttState);
        }
        else {
            sendPttSubscribedGroup(ptt);
        }
    }

    /**
     * On success the private call is cleared and the subscription resumes unless paused. On
     * SipException the call reference is kept, so hasActivePrivateCall stays true.
     */
    public synchronized void endCall() {
        if (hasActivePrivateCall()) {
            try {
                mActivePrivateCall.endCall();
                LoggerFactory.getLogger(TrboManager.class).debug("ended call " + mActivePrivateCall);
                mActivePrivateCall = null;
                if (!mSubscriptionPaused) {
                    resumeSubscription();
                }
            } catch (SipException ex) {
                mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
            }
        }
    }

    /**
     * The reference is cleared only when endCall succeeds.
     */
    public synchronized void endSubscription() {
        if (hasActiveSubscription()) {
            try {
                mActiveSubscription.endCall();
                LoggerFactory.getLogger(getClass()).debug("ended subscription " + mActiveSubscription);
                mActiveSubscription = null;
            } catch (SipException ex) {
                mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
            }
        }
    }

    /**
     * The flag is set before the subscription is ended, so private calls that end later do not
     * bring the subscription back.
     */
    public synchronized void pauseSubscription() {
        mSubscriptionPaused = true;
        endSubscription();
    }

    /**
     * Clears the pause flag even while a private call is active. In that case nothing is
     * subscribed now, and ending the call resubscribes later. The group is read from Preferences,
     * and nothing happens unless both its id and its system are stored.
     */
    public synchronized void resumeSubscription() {
        mSubscriptionPaused = false;
        if (!hasActivePrivateCall()) {
            Long id = Preferences.getSubscribedGroupId(mTrboService);
            String systemId = Preferences.getSubscribedGroupSystem(mTrboService);
            if (id != null && systemId != null) {
                Subscriber subscriber = new Subscriber(id, 0, systemId, null);
                subscribeGroup(subscriber);
            }
        }
    }

    /**
     * Also reports paused while a private call is active, because the subscription is ended for
     * the length of the call.
     */
    public boolean isSubscriptionPaused() {
        return hasActivePrivateCall() || mSubscriptionPaused;
    }

    public void sendAttachment(Attachment attachment) {
        mTransferManager.sendAttachment(attachment);
    }

    public void sendAttachments() {
        mTransferManager.sendAttachments();
    }

    public DataSession processDataSession(int statusCode, String reason, String body, DataSession dataSession) {
        return mTransferManager.process(statusCode, reason, body, dataSession);
    }

    public void sendNmeas(String... nmeas) {
        sendMessage(new LocationInfo(nmeas));
    }

    /**
     * Registers every License value. A radio-id range is sent only when both the minimum and the
     * maximum are stored.
     */
    public void registerExtension() {
        Long minRadioId = Preferences.getMinActiveRadioId(mTrboService);
        Long maxRadioId = Preferences.getMaxActiveRadioId(mTrboService);
        if (minRadioId != null && maxRadioId != null) {
            registerExtension(minRadioId, maxRadioId, License.values());
        } else {
            registerExtension(License.values());
        }
    }

    public void registerExtension(long minRadioId, long maxRadioId, License... content) {
        sendMessage(new Register(mProtocolVersion, minRadioId, maxRadioId, content));
    }

    public void registerExtension(long radioId, License... content) {
        sendMessage(new Register(mProtocolVersion, radioId, content));
    }

    public void registerExtension(License... content) {
        sendMessage(new Register(mProtocolVersion, content));
    }

    /**
     * Converts the database Subscriber into the message-parameter Subscriber that CallAlert takes.
     */
    public void sendCallAlert(Subscriber subscriber) {
        if (subscriber == null) {
            LoggerFactory.getLogger(getClass()).error("subscriber == null");
            return;
        }
        com.ralsaren.android.core.extention.message.parameters.Subscriber p3Subscriber =
                new com.ralsaren.android.core.extention.message.parameters.Subscriber(subscriber);
        sendMessage(new CallAlert(p3Subscriber));
    }

    public void sendTextMessage(TextMessage textMassage) {
        sendMessage(textMassage);
    }

    /**
     * If location updates were started, the last known location is sent before the alarm.
     */
    public void sendAlarm() {
        if (mNmeaManager != null) {
            mNmeaManager.sendLastKnownLocation();
        }
        sendMessage(new Alarm());
    }

    /**
     * Send failures are broadcast through the error hub and are not thrown to the caller.
     */
    public void sendMessage(BaseMessage baseMessage) {
        if (baseMessage == null) {
            LoggerFactory.getLogger(getClass()).error("baseMessage == null");
            return;
        }
        try {
            mTrboMessageProcessor.sendMessage(mSipManager, baseMessage);
        } catch (SipException ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
        }
    }

    /**
     * Sends the in-memory queue first, then the messages saved at close. The saved set is emptied
     * only after every message in it has been sent; if one throws, the set stays stored and the
     * whole set is tried again on the next call.
     */
    public void sendQueuedMessages() {
        try {
            mTrboMessageProcessor.sendQueuedMessages(mSipManager);
            Set<BaseMessage> baseMessageSet = Preferences.getPendingMessages(mTrboService);
            if (!baseMessageSet.isEmpty()) {
                Iterator<BaseMessage> iterator = baseMessageSet.iterator();
                while (iterator.hasNext()) {
                    BaseMessage message = iterator.next();
                    mTrboMessageProcessor.sendMessage(mSipManager, message);
                }
                Preferences.putPendingMessages(mTrboService, new HashSet<BaseMessage>());
            }
        }
        catch (SipException ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, ex);
        }
    }

    /**
     * The target is built on the same SIP domain and port as the local profile. Checks run in
     * order: null target, registration, audio permission, existing private call. Each failed check
     * only logs and returns. The subscription is ended before dialing.
     */
    public synchronized void call(String targetSipId, SipAudioCall.Listener listener) {
        if (targetSipId == null) {
            LoggerFactory.getLogger(getClass()).error("targetSipId == null");
            return;
        }
        if (!isRegistered()) {
            LoggerFactory.getLogger(getClass()).debug("not registered");
            return;
        }
        if (ActivityCompat.checkSelfPermission(mTrboService, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LoggerFactory.getLogger(getClass()).debug("do not have RECORD_AUDIO permission");
            return;
        }
        if (hasActivePrivateCall()) {
            LoggerFactory.getLogger(getClass()).debug("mActiveCall != null");
            return;
        }
        try {
            endSubscription();
            SipProfile targetProfile = new SipProfile.Builder(targetSipId, mLocalProfile.getSipDomain())
                    .setPort(mLocalProfile.getPort())
                    .build();
            mActivePrivateCall = mSipManager.makeAudioCall(mLocalProfile, targetProfile, listener, CALL_TIMEOUT);
        }
        catch (Exception ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService, TrboErrorHub.getCallExceptionDescription(ex, mTrboService));
        }
    }

    /**
     * If the existing private call is a TrboAudioCall to the same subscriber and this is not a
     * subscription, it presses PTT on that call instead of placing a new one; the monitor is
     * reentrant, so the synchronized nested call is allowed. A private call placed here always
     * asks for PTT, and its events go to a new CallListener.
     */
    public synchronized void makeExtensionCall(Subscriber subscriber, boolean isPurposeSubscription) {
        if (subscriber == null) {
            LoggerFactory.getLogger(getClass()).error("subscriber == null");
            return;
        }
        if (!isRegistered()) {
            LoggerFactory.getLogger(getClass()).debug("not registered");
            return;
        }
        if (ActivityCompat.checkSelfPermission(mTrboService, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LoggerFactory.getLogger(getClass()).debug("do not have RECORD_AUDIO permission");
            return;
        }
        if (mActivePrivateCall != null) {
            if ((mActivePrivateCall instanceof TrboAudioCall)) {
                TrboAudioCall trboAudioCall = (TrboAudioCall) mActivePrivateCall;
                if (trboAudioCall.getSubscriber().equals(subscriber) && !isPurposeSubscription) {
                    sendPttPrivateCall(true);
                    return;
                }
            }
            LoggerFactory.getLogger(getClass()).debug("mActiveCall != null");
            return;
        }
        try {
            endSubscription();
            mActivePrivateCall = mSipManager.makeExtensionCall(mLocalProfile, mPeerProfile, new CallListener(mTrboService, this, false), CALL_TIMEOUT, subscriber, isPurposeSubscription, true);
        } catch (Exception ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService,
                    TrboErrorHub.getCallExceptionDescription(ex, mTrboService));
        }
    }

    /**
     * Refuses while a private call or another subscription exists. The subscription's PTT flag
     * comes from BaseMultiPttButtonBroadcastReceiver.isWithPttButton(), and its events go to a
     * SubscriptionListener for this subscriber.
     */
    public synchronized void subscribeGroup(Subscriber subscriber) {
        if (subscriber == null) {
            LoggerFactory.getLogger(getClass()).error("subscriber == null");
            return;
        }
        if (!isRegistered()) {
            LoggerFactory.getLogger(getClass()).debug("not registered");
            return;
        }
        if (ActivityCompat.checkSelfPermission(mTrboService, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LoggerFactory.getLogger(getClass()).debug("do not have RECORD_AUDIO permission");
            return;
        }
        if (hasActivePrivateCall()) {
            LoggerFactory.getLogger(getClass()).debug("active call is established");
            return;
        }
        if (hasActiveSubscription()) {
            LoggerFactory.getLogger(getClass()).debug("already have a subscription");
            return;
        }
        boolean isPurposeSubscription = true;
        boolean withPtt = BaseMultiPttButtonBroadcastReceiver.isWithPttButton();
        try {
            mActiveSubscription = mSipManager.makeExtensionCall(mLocalProfile, mPeerProfile,
                    new SubscriptionListener(mTrboService, this, subscriber),
                    CALL_TIMEOUT, subscriber, isPurposeSubscription, withPtt);
        } catch (Exception ex) {
            mErrorHub.broadcast(CALL_TIMEOUT, mTrboService,
                    TrboErrorHub.getCallExceptionDescription(ex, mTrboService));
        }
    }

    public boolean hasActivePrivateCall() {
        return mActivePrivateCall != null;
    }

    public boolean hasActiveSubscription() {
        return mActiveSubscription != null;
    }

    /**
     * Returns null when there is no private call or when the call is not a TrboAudioCall.
     */
    public synchronized TrboAudioCall getActiveCall() {
        return (mActivePrivateCall instanceof TrboAudioCall) ? (TrboAudioCall) mActivePrivateCall : null;
    }

    public SipAudioCall getActiveSubscription() {
        return mActiveSubscription;
    }

    public FileTransferManager getTransferManager() {
        return mTransferManager;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    /**
     * For VERSION_2 and higher, one-step re-authentication is turned on for the local profile;
     * this needs open() to have run.
     */
    public void setProtocolVersion(int protocolVersion) {
        mProtocolVersion = protocolVersion;
        if (protocolVersion >= TrboProtocolVersion.VERSION_2) {
            mSipManager.enableOneStepReAuth(mLocalProfile.getUriString());
        }
    }

    public String getServerAddress() {
        return mLocalProfile.getSipDomain();
    }

    public ErrorHub getErrorHub() {
        return mErrorHub;
    }

    public File getWorkingDir() {
        return mWorkingDir;
    }

    public void setLocationInterval(int locationInterval) {
        mLocationInterval = locationInterval;
    }

    /**
     * Creates the NmeaManager on first use and reuses it afterwards. The interval is whatever
     * setLocationInterval last set, or 0 if it was never called.
     */
    public void startLocationListener() {
        LoggerFactory.getLogger(getClass()).debug("mNmeaManager=" + mNmeaManager + ", interval=" + mLocationInterval);
        if (mNmeaManager == null) {
            mNmeaManager = new NmeaManager(mTrboService, this);
        }
        mNmeaManager.requestLocationUpdates(mLocationInterval);
    }

    /**
     * Delivery results that arrive before startLocationListener, or after close, are dropped.
     */
    public void processNmeaDelivery(ArrayList<String> nmeas, int statusCode) {
        if (mNmeaManager != null) {
            mNmeaManager.processDelivery(nmeas, statusCode);
        }
    }

    /**
     * Changes the shared local profile in place, keeping expires = interval +
     * REGISTRATION_EXPIRES; for example, 30 gives 40. Values of zero or below are logged and
     * ignored.
     */
    public void setRegisterInterval(int registerInterval) {
        if (registerInterval > 0) {
            mLocalProfile.setExpires(registerInterval + REGISTRATION_EXPIRES);
            mLocalProfile.setRegisterInterval(registerInterval);
        }
        else {
            LoggerFactory.getLogger(getClass()).error("registerInterval <= 0");
        }
    }

    public boolean isLicenseAllowed(License license) {
        return mLicenses.contains(license);
    }

    /**
     * A null array leaves the current licenses unchanged, while an empty array removes them all.
     * Duplicate entries collapse into one.
     */
    public void setLicenses(License... licenses) {
        if (licenses != null) {
            mLicenses.clear();
            for (License license : licenses) {
                mLicenses.add(license);
            }
        }
    }
}
