/*
 * Runs one JAIN-SIP stack for one local profile, on a UDP port at the local address that routes to
 * the profile's server; that server is also the stack's outbound proxy. Outgoing requests go
 * through send, which stores the ResponseListener as the client transaction's application data.
 * processResponse and processTimeout read it back, and processResponse first answers a digest
 * challenge once. Registration keeps itself going on mTimer: each final answer that succeeds, and
 * each timeout, schedules the next REGISTER after the register interval. Incoming INVITEs wait in
 * mRingingCalls until takeAudioCall turns them into a SipSession in mSessions, keyed by Call-ID,
 * and later requests of that call are routed to it. open must run before the other methods, and
 * close stops re-registration, sessions, timer and stack.
 */
package com.ns.sip.android.net.sip;

import android.content.Context;

import com.ns.sip.ISipContent;
import com.ns.sip.PendingResponse;
import com.ns.sip.SipContent;
import com.ns.sip.SipMultipartContent;
import com.ns.sip.com.android.server.sip.SipHelper;
import com.ns.sip.listeners.IConnectionLostListener;
import com.ns.sip.listeners.INewCallListener;
import com.ns.sip.messages.SipMessageProcessor;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.message.MessageExt;

import org.slf4j.LoggerFactory;

/**
 * The SIP client of one local profile, over JAIN-SIP on a local UDP port: it registers with the
 * profile's server (digest authentication, re-registration every register interval), exchanges
 * out-of-dialog messages through a message processor, makes and takes calls, and reports a server
 * that stops answering as a lost connection. Every request goes to the server, which routes it.
 */
public class SipManager implements SipListener {

    /** Android's SipErrorCode values that the program's listeners know. */
    public static final int ERROR_TIME_OUT = -5;
    public static final int ERROR_IN_PROGRESS = -9;
    /**
     * Reported when building or sending a REGISTER throws, before any answer could come.
     */
    public static final int ERROR_PEER_NOT_REACHABLE = -10;

    /**
     * Static, so every open in the process gets a distinct stack name: "ns-sip-1" first, then
     * "ns-sip-2", and so on.
     */
    private static final AtomicInteger STACK_COUNT = new AtomicInteger();

    /** Told of the answer to a request, or that none came. */
    public interface ResponseListener {
        /**
         * @return true when the exchange is over; a provisional answer may return false to wait
         *     for the final one
         */
        boolean onResponse(int statusCode, String reasonPhrase, ISipContent content);

        /**
         * Called from processTimeout when the stack gives up on the client transaction without a
         * final answer.
         */
        void onTimeout();
    }

    protected final Context mContext;
    /**
     * A single thread, so registration timeouts and re-registrations run one at a time. close
     * shuts it down, and open replaces it.
     */
    private ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by Call-ID. Any request whose Call-ID is found here goes to that session instead of
     * the handling in processRequest.
     */
    private final Map<String, SipSession> mSessions = new ConcurrentHashMap<>();
    /**
     * INVITEs already answered with 180, keyed by Call-ID, waiting for takeAudioCall or a CANCEL.
     * Whichever removes the entry first claims the call, so it is taken or cancelled only once.
     */
    private final Map<String, RequestEvent> mRingingCalls = new ConcurrentHashMap<>();
    private SipStack mSipStack;
    private SipHelper mSipHelper;
    private AuthenticationHelper mAuthenticationHelper;
    private SipProfile mLocalProfile;
    private SipRegistrationListener mRegistrationListener;
    private SipMessageProcessor<?> mMessageProcessor;
    private INewCallListener mNewCallListener;
    private IConnectionLostListener mConnectionLostListener;
    /**
     * One Call-ID for every REGISTER after an open, with mRegisterCSeq rising, so the server sees
     * a single registration being refreshed.
     */
    private CallIdHeader mRegisterCallId;
    /**
     * Read and then incremented for each REGISTER, so the first one carries CSeq 1 and the next
     * one 2.
     */
    private long mRegisterCSeq = 1;
    /**
     * True only after a 2xx to a REGISTER with an expiry above zero. A timeout, an unregistration
     * or close clears it.
     */
    private boolean mRegistered;
    /** From a lost registration until the next one succeeds. */
    private boolean mConnectionLost;
    /**
     * Nothing in this class sets it back to false once it is set.
     */
    private boolean mOneStepReAuth;
    /**
     * The single pending re-registration. Each new schedule, and each register call, cancels the
     * previous one.
     */
    private ScheduledFuture<?> mReRegister;

    protected SipManager(Context context) {
        mContext = context;
    }

    public static SipManager newInstance(Context context) {
        return new SipManager(context);
    }

    /**
     * Opens the SIP stack on a free local port towards the profile's server and registers the
     * profile.
     */
    public synchronized void open(SipProfile localProfile, SipRegistrationListener registrationListener,
                                  SipMessageProcessor<?> messageProcessor, INewCallListener newCallListener,
                                  IConnectionLostListener connectionLostListener, String userAgent) throws SipException {
        // A shut-down executor cannot take new tasks, so reopening after close needs a fresh one.
        if (mTimer.isShutdown())
            mTimer = Executors.newSingleThreadScheduledExecutor();
        mLocalProfile = localProfile;
        mRegistrationListener = registrationListener;
        mMessageProcessor = messageProcessor;
        mNewCallListener = newCallListener;
        mConnectionLostListener = connectionLostListener;
        try {
            String localIp = localAddressTowards(localProfile.getSipDomain(), localProfile.getPort());
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "ns-sip-" + STACK_COUNT.incrementAndGet());
            // Every request is sent to this host, port and UDP, whatever its Request-URI says.
            properties.setProperty("javax.sip.OUTBOUND_PROXY",
                    localProfile.getSipDomain() + ":" + localProfile.getPort() + "/udp");
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            mSipStack = new SipStackImpl(properties);
            // Listens at the address found towards the server, on the port freePort returned.
            ListeningPoint lp = mSipStack.createListeningPoint(localIp, freePort(localIp), "udp");
            SipProvider provider = mSipStack.createSipProvider(lp);
            provider.addSipListener(this);
            mSipHelper = new SipHelper(provider, userAgent);
            // The credentials read mLocalProfile each time a challenge comes, so they follow a
            // profile replaced by a later open.
            mAuthenticationHelper = ((SipStackExt) mSipStack).getAuthenticationHelper(new AccountManager() {
                @Override
                public UserCredentials getCredentials(ClientTransaction transaction, String realm) {
                    return new UserCredentials() {
                        @Override
                        public String getUserName() {
                            return mLocalProfile.getUserName();
                        }

                        @Override
                        public String getPassword() {
                            return mLocalProfile.getPassword();
                        }

                        @Override
                        public String getSipDomain() {
                            return mLocalProfile.getSipDomain();
                        }
                    };
                }
            }, mSipHelper.getHeaderFactory());
            mSipStack.start();
            // A new registration Call-ID for each open.
            mRegisterCallId = mSipHelper.newCallId();
        } catch (Exception ex) {
            // The listeners given above stay stored, but no registration is attempted.
            throw new SipException("open " + localProfile, ex);
        }
        // Without auto registration, nothing is registered until reregister is called.
        if (localProfile.getAutoRegistration())
            register(localProfile.getExpires(), registrationListener);
    }

    private static String localAddressTowards(String host, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet; it only makes the system choose the route
            // and so the local address. A server reached over one network interface gives that
            // interface's address.
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            return socket.getLocalAddress().getHostAddress();
        }
    }

    private static int freePort(String ip) throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so the stack can
        // then bind that port.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(ip))) {
            return socket.getLocalPort();
        }
    }

    public SipHelper getSipHelper() {
        return mSipHelper;
    }

    public SipProfile getLocalProfile() {
        return mLocalProfile;
    }

    /** The address of the local SIP port, which the calls also use for their audio. */
    public String getLocalIp() {
        // Needs a successful open, since mSipHelper is created there.
        return mSipHelper.getListeningPoint().getIPAddress();
    }

    public synchronized boolean isRegistered(String localProfileUri) throws SipException {
        // False before open, after close, while not registered, or for another profile's URI.
        return mSipStack != null && mRegistered && mLocalProfile.getUriString().equals(localProfileUri);
    }

    /** From now on every request carries the last credentials at once, without a challenge first. */
    public void enableOneStepReAuth(String localProfileUri) {
        // Takes effect in send, which adds the cached authorization headers. Once a request
        // carries them, processResponse passes a 401 or 407 straight to the listener instead of
        // retrying.
        mOneStepReAuth = true;
    }

    /** Registers again at once with the profile's current expiry and interval. */
    public void reregister() {
        // Uses the listener stored by open.
        register(mLocalProfile.getExpires(), mRegistrationListener);
    }

    public void unregister(SipProfile localProfile, SipRegistrationListener listener) throws SipException {
        if (mSipStack == null)
            throw new SipException("not open");
        // Expiry 0 removes the binding. register then skips onRegistering, and onRegisterResponse
        // leaves mRegistered false and schedules nothing further.
        register(0, listener);
    }

    public synchronized void close(String localProfileUri) throws SipException {
        if (mSipStack == null)
            return;
        // Cleared first, and mSipStack is set to null before the stack stops, so register,
        // onRegisterResponse and onRegisterTimeout find the manager closed and return.
        mRegistered = false;
        if (mReRegister != null)
            mReRegister.cancel(false);
        // The iterator of a ConcurrentHashMap tolerates a session that removes itself while it is
        // being closed.
        for (SipSession session : mSessions.values())
            session.close();
        mSessions.clear();
        // shutdownNow drops pending registration timeouts and re-registrations, and
        // onRegisterTimeout and scheduleRegister also check for the shutdown.
        mTimer.shutdownNow();
        final SipStack stack = mSipStack;
        mSipStack = null;
        // Stopped apart, since this may run inside one of the stack's own callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stack.stop();
            }
        }).start();
    }

    // ------------------------------------------------------------ registration

    private synchronized void register(final int expires, final SipRegistrationListener listener) {
        if (mSipStack == null)
            return;
        // Cancels any scheduled REGISTER, so that only one registration cycle is pending.
        if (mReRegister != null)
            mReRegister.cancel(false);
        final String uri = mLocalProfile.getUriString();
        // Unregistering does not announce onRegistering.
        if (expires > 0)
            listener.onRegistering(uri);
        try {
            // From and To are both the local profile, since a REGISTER names the address being
            // registered. CSeq continues from the previous REGISTER.
            Request request = mSipHelper.createRequest(Request.REGISTER, mLocalProfile, mLocalProfile, mRegisterCallId,
                    mRegisterCSeq++, null);
            ExpiresHeader expiresHeader = mSipHelper.getHeaderFactory().createExpiresHeader(expires);
            request.addHeader(expiresHeader);
            // An array, so the anonymous listener can reach a future that is only assigned after
            // the listener exists; it is assigned before send, so any answer finds it set.
            final ScheduledFuture<?>[] timeout = new ScheduledFuture<?>[1];
            ResponseListener responseListener = new ResponseListener() {
                @Override
                public boolean onResponse(int statusCode, String reasonPhrase, ISipContent content) {
                    // A provisional answer is ignored, and false keeps the transaction waiting for
                    // the final one.
                    if (statusCode < 200)
                        return false;
                    // The local timer is cancelled, so the registration's outcome is not also
                    // reported as a timeout.
                    timeout[0].cancel(false);
                    onRegisterResponse(expires, listener, statusCode, reasonPhrase);
                    return true;
                }

                @Override
                public void onTimeout() {
                    // reported once: by whichever of the two timeouts comes first
                    if (timeout[0].cancel(false))
                        onRegisterTimeout(expires, listener);
                }
            };
            // The local timeout after the profile's register timeout in seconds, which does not
            // depend on the stack's own transaction timeout.
            timeout[0] = mTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    onRegisterTimeout(expires, listener);
                }
            }, mLocalProfile.getRegisterTimeout(), TimeUnit.SECONDS);
            send(request, responseListener);
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).debug("", ex);
            // A REGISTER that cannot be built or sent is reported as unreachable, with the
            // exception text, and no retry is scheduled.
            listener.onRegistrationFailed(uri, ERROR_PEER_NOT_REACHABLE, String.valueOf(ex));
        }
    }

    private void onRegisterResponse(int expires, SipRegistrationListener listener, int statusCode, String reasonPhrase) {
        String uri = mLocalProfile.getUriString();
        synchronized (this) {
            if (mSipStack == null)
                return;
            // A 200 with expiry 3600 registers; a 200 to an unregistration (expiry 0) or a 403
            // leaves the manager unregistered. Only a successful registration schedules the next
            // one, so after a failure nothing is scheduled until reregister is called.
            mRegistered = statusCode < 300 && expires > 0;
            if (mRegistered) {
                // Clearing the lost flag means a later timeout reports a lost connection again.
                mConnectionLost = false;
                // The refresh comes after the register interval, which is separate from the expiry
                // sent in the header.
                scheduleRegister(mLocalProfile.getRegisterInterval());
            }
        }
        // The listener is called after the lock is released, so a slow listener does not hold up
        // other synchronized calls.
        if (statusCode >= 300)
            listener.onRegistrationFailed(uri, statusCode, reasonPhrase);
        else
            listener.onRegistrationDone(uri, expires);
    }

    /**
     * A registration that held is lost: that is reported once, and the retries that time out after
     * it report nothing until one succeeds. One that never held has failed, and so has an
     * unregistration (expiry 0), which is not retried.
     */
    private void onRegisterTimeout(int expires, SipRegistrationListener listener) {
        // An unregistration that times out is reported as a failure, is not retried and is never
        // counted as a lost connection.
        if (expires == 0) {
            listener.onRegistrationFailed(mLocalProfile.getUriString(), ERROR_TIME_OUT, "Unregistration timed out");
            return;
        }
        boolean registered;
        synchronized (this) {
            if (mSipStack == null || mTimer.isShutdown())
                return;
            registered = mRegistered;
            mRegistered = false;
            // The registration is retried after the register interval, even after a timeout.
            scheduleRegister(mLocalProfile.getRegisterInterval());
        }
        // Trace: registered, a timeout reports one lost connection and sets the lost flag; the
        // next retry times out with registered false and the lost flag set, so nothing is
        // reported; a success clears the flag. Without a connection-lost listener, a lost
        // registration is reported as a timed-out registration instead.
        if (registered && mConnectionLostListener != null) {
            mConnectionLost = true;
            mConnectionLostListener.onConnectionLost();
        } else if (!mConnectionLost) {
            listener.onRegistrationFailed(mLocalProfile.getUriString(), ERROR_TIME_OUT, "Registration timed out");
        }
    }

    private void scheduleRegister(int seconds) {
        // After close the executor would refuse the task, so nothing is scheduled.
        if (mTimer.isShutdown())
            return;
        if (mReRegister != null)
            mReRegister.cancel(false);
        mReRegister = mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                reregister();
            }
        }, Math.max(seconds, 1), TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------ requests

    /**
     * Sends a request outside a dialog from the local profile to the peer (e.g. MESSAGE to the
     * dispatch center); the answer, with its body, comes to the listener.
     */
    public void sendRequest(String method, SipProfile peerProfile, ISipContent content, ResponseListener listener)
            throws SipException {
        if (mSipStack == null)
            throw new SipException("not open");
        try {
            // Each request gets its own Call-ID and CSeq 1, as a fresh exchange outside any
            // dialog.
            Request request = mSipHelper.createRequest(method, mLocalProfile, peerProfile, mSipHelper.newCallId(), 1, content);
            send(request, listener);
        } catch (Exception ex) {
            throw new SipException("send " + method, ex);
        }
    }

    ClientTransaction send(Request request, ResponseListener listener) throws javax.sip.SipException {
        // With one-step re-authentication, the cached authorization headers are added before
        // sending, so no challenge round is needed.
        if (mOneStepReAuth)
            mAuthenticationHelper.setAuthenticationHeaders(request);
        ClientTransaction transaction = mSipHelper.getSipProvider().getNewClientTransaction(request);
        // Stored on the transaction so that processResponse, processTimeout and the challenge
        // retry can find the listener again; a null listener is allowed.
        transaction.setApplicationData(listener);
        transaction.sendRequest();
        return transaction;
    }

    static ISipContent contentOf(Message message) {
        ContentTypeHeader type = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
        // null when the message has no Content-Type or no body.
        if (type == null || message.getRawContent() == null)
            return null;
        try {
            if ("multipart".equalsIgnoreCase(type.getContentType()))
                return new SipMultipartContent(((MessageExt) message).getMultipartMimeContent());
        } catch (Exception ex) {
            LoggerFactory.getLogger(SipManager.class).debug("", ex);
        }
        // The bytes are decoded with the platform default charset.
        return new SipContent(type.getContentType(), type.getContentSubType(), new String(message.getRawContent()));
    }

    static SipProfile profileOf(javax.sip.address.Address address, int port) {
        SipURI uri = (SipURI) address.getURI();
        // Needs a SIP URI in the address. The port is the one given, not one taken from the URI;
        // processRequest passes the local profile's port.
        return new SipProfile.Builder(uri.getUser(), uri.getHost()).setPort(port).build();
    }

    // ------------------------------------------------------------ calls

    /** A session for a new call from the local profile. */
    public SipSession createSipSession(SipProfile localProfile) {
        return new SipSession(this, localProfile);
    }

    void addSession(SipSession session) {
        // ConcurrentHashMap rejects a null key, so a session is added only once it has a Call-ID.
        // A second session with the same Call-ID replaces the first.
        mSessions.put(session.getCallId(), session);
    }

    void removeSession(SipSession session) {
        // A session that never got a Call-ID was never added, and remove(null) would throw.
        if (session.getCallId() != null)
            mSessions.remove(session.getCallId());
    }

    /** A plain audio call to the peer. */
    public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile, SipAudioCall.Listener listener,
                                      int timeout) throws SipException {
        SipAudioCall call = new SipAudioCall(mContext, localProfile);
        call.setListener(listener);
        call.makeCall(peerProfile, createSipSession(localProfile), timeout);
        return call;
    }

    /** Takes a call that rings here, to answer or to reject it. */
    public SipAudioCall takeAudioCall(String callId, net.sourceforge.obriza.SessionDescription offer,
                                      SipAudioCall.Listener listener) throws SipException {
        return takeAudioCall(callId, offer, new SipAudioCall(mContext, mLocalProfile), listener);
    }

    /** Takes a call that rings here into the given call. */
    protected SipAudioCall takeAudioCall(String callId, net.sourceforge.obriza.SessionDescription offer,
                                         SipAudioCall call, SipAudioCall.Listener listener) throws SipException {
        // Removing the entry is what claims the call, so a second take or a CANCEL arriving later
        // finds nothing here.
        RequestEvent event = mRingingCalls.remove(callId);
        if (event == null)
            throw new SipException("No call " + callId);
        SipSession session = new SipSession(this, mLocalProfile, event);
        // Added before attachCall, so from now on every request with this Call-ID, including a
        // CANCEL or BYE, goes to the session.
        addSession(session);
        call.setListener(listener);
        call.attachCall(session, offer);
        return call;
    }

    // ------------------------------------------------------------ JAIN-SIP events

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        try {
            ServerTransaction transaction = event.getServerTransaction();
            // A request outside any transaction gets a new server transaction so that it can be
            // answered, and the event is rebuilt to carry it. An ACK is left as it is.
            if (transaction == null && !Request.ACK.equals(method)) {
                transaction = mSipHelper.getSipProvider().getNewServerTransaction(request);
                event = new RequestEvent(event.getSource(), transaction, transaction.getDialog(), request);
            }
            // Routing to a known session comes before any check of the method.
            SipSession session = mSessions.get(callId);
            if (session != null) {
                session.processRequest(event);
            } else if (Request.INVITE.equals(method)) {
                // Rings at once and keeps the event, so that takeAudioCall, or the 487 sent on a
                // CANCEL, can still answer this INVITE.
                mSipHelper.sendResponse(event, Response.RINGING);
                mRingingCalls.put(callId, event);
                FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
                if (mNewCallListener != null)
                    mNewCallListener.onRinging(callId, profileOf(from.getAddress(), mLocalProfile.getPort()),
                            contentOf(request));
            } else if (Request.CANCEL.equals(method)) {
                // A CANCEL always gets 200. A call still ringing then gets 487 and the listener
                // hears of the cancel; a CANCEL for an unknown call gets only the 200.
                mSipHelper.sendResponse(event, Response.OK);
                RequestEvent invite = mRingingCalls.remove(callId);
                if (invite != null) {
                    mSipHelper.sendResponse(invite, Response.REQUEST_TERMINATED);
                    if (mNewCallListener != null)
                        mNewCallListener.onCancelled(callId);
                }
            } else if (Request.MESSAGE.equals(method) && mMessageProcessor != null) {
                // PendingResponse carries the event, so the processor can answer the MESSAGE
                // later.
                mMessageProcessor.processMessage(contentOf(request), new PendingResponse(event, mSipHelper));
            } else if (!Request.ACK.equals(method)) {
                // Any other request for an unknown call, such as a BYE, gets 481; an ACK gets no
                // answer.
                mSipHelper.sendResponse(event, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
            }
        } catch (Exception ex) {
            // Failures are only logged at debug level, with the method as the message.
            LoggerFactory.getLogger(getClass()).debug(method, ex);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction transaction = event.getClientTransaction();
        // A response that matches no client transaction has no listener to reach and is dropped.
        if (transaction == null)
            return;
        ResponseListener listener = (ResponseListener) transaction.getApplicationData();
        int status = response.getStatusCode();
        try {
            // Only a first challenge is answered: once a request carries Authorization or
            // Proxy-Authorization, a later 401 or 407 goes to the listener.
            if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && transaction.getRequest().getHeader("Authorization") == null
                    && transaction.getRequest().getHeader("Proxy-Authorization") == null) {
                ClientTransaction retry = mAuthenticationHelper.handleChallenge(response, transaction,
                        mSipHelper.getSipProvider(), 5, true);
                // The listener moves to the retried transaction, so its answer reaches the same
                // listener.
                retry.setApplicationData(listener);
                if (transaction.getDialog() != null && Request.INVITE.equals(transaction.getRequest().getMethod())) {
                    SipSession session = mSessions.get(((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId());
                    if (session != null)
                        session.onRetry(retry);
                }
                retry.sendRequest();
                // The challenge itself never reaches the listener.
                return;
            }
        } catch (Exception ex) {
            // If the challenge cannot be answered, the 401 or 407 falls through to the listener.
            LoggerFactory.getLogger(getClass()).debug("", ex);
        }
        // Provisional answers reach the listener too; its return value is not used here.
        if (listener != null)
            listener.onResponse(status, response.getReasonPhrase(), contentOf(response));
        // JAIN-SIP leaves the ACK for a 2xx to an INVITE to the application. It is built from the
        // response's CSeq number on the response's dialog.
        if (status >= 200 && status < 300 && Request.INVITE.equals(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod())) {
            try {
                javax.sip.Dialog dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            } catch (Exception ex) {
                LoggerFactory.getLogger(getClass()).debug("ACK", ex);
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        // Only client transactions that carry a ResponseListener are reported; other timeouts are
        // ignored.
        if (transaction != null && transaction.getApplicationData() instanceof ResponseListener)
            ((ResponseListener) transaction.getApplicationData()).onTimeout();
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // The host and port are logged at debug level and nothing more is done.
        LoggerFactory.getLogger(getClass()).debug("IOException " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
