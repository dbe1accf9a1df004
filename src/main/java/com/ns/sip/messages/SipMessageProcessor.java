package com.ns.sip.messages;

import com.ns.sip.ISipContent;
import com.ns.sip.PendingResponse;
import com.ns.sip.SipContent;
import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipManager;
import com.ns.sip.android.net.sip.SipProfile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Exchanges the messages of an extension protocol as bodies of out-of-dialog SIP requests between
 * the local profile and the remote one. A message sent while the local profile is not registered
 * waits in a queue until sendQueuedMessages().
 */
public abstract class SipMessageProcessor<T> {
    private final SipMessageParser<T> mParser;
    private final SipProfile mLocalProfile;
    private final SipProfile mRemoteProfile;
    /** Each queued message with the method and body type it is to be sent with. */
    private final Map<T, String[]> mQueuedMessages = new LinkedHashMap<>();

    public SipMessageProcessor(SipMessageParser<T> parser, SipProfile localProfile, SipProfile remoteProfile) {
        mParser = parser;
        mLocalProfile = localProfile;
        mRemoteProfile = remoteProfile;
    }

    /** A message from the peer; the response tells the peer how it went. */
    public abstract void onCustomMessageReceived(T message, PendingResponse response);

    /**
     * The peer's answer to a sent message, with the message in its body if it holds one.
     *
     * @return false when the answer is provisional and a final one is awaited
     */
    public abstract boolean onCustomMessageDelivered(T message, T response, int errorCode, String errorMessage);

    /** A request came whose body is no message of this protocol. */
    public abstract void onCustomErrorReceived(String errorMessage, int errorCode);

    public void send(SipManager sipManager, String method, String mediaType, String mediaSubtype, T message)
            throws SipException {
        send(sipManager, method, mediaType, mediaSubtype, false, message);
    }

    /**
     * Also passes the provisional answers on to onCustomMessageDelivered, for as long as
     * waitSeconds allows (the SIP transaction itself gives up later).
     */
    public void send(SipManager sipManager, String method, String mediaType, String mediaSubtype, int waitSeconds,
                     T message) throws SipException {
        // Only whether waitSeconds is above 0 matters here; 0 or less behaves like the plain send.
        send(sipManager, method, mediaType, mediaSubtype, waitSeconds > 0, message);
    }

    private void send(SipManager sipManager, String method, final String mediaType, final String mediaSubtype,
                      final boolean provisional, final T message) throws SipException {
        // Without a manager, or while not registered, the message is queued silently, and no
        // callback runs for it yet.
        if (sipManager == null || !sipManager.isRegistered(mLocalProfile.getUriString())) {
            synchronized (mQueuedMessages) {
                mQueuedMessages.put(message, new String[] {method, mediaType, mediaSubtype});
            }
            return;
        }
        sipManager.sendRequest(method, mRemoteProfile, new SipContent(mediaType, mediaSubtype, mParser.compose(message)),
                new SipManager.ResponseListener() {
                    @Override
                    public boolean onResponse(int statusCode, String reasonPhrase, ISipContent content) {
                        // Provisional answers reach the subclass only when asked for; otherwise
                        // they are waited through.
                        if (statusCode < 200 && !provisional)
                            return false;
                        // Only a reply body of the same media type as the one sent is parsed.
                        String body = content != null ? content.getBodyForType(mediaType, mediaSubtype) : null;
                        return onCustomMessageDelivered(message, body != null ? mParser.parse(body) : null, statusCode,
                                reasonPhrase);
                    }

                    @Override
                    public void onTimeout() {
                        // 408 is used for timeouts, as SipSession does.
                        onCustomMessageDelivered(message, null, 408, "Request Timeout");
                    }
                });
    }

    /** Handles a request from the peer, as SipManager hands it on. */
    public void processMessage(ISipContent content, PendingResponse response) {
        T message = content != null ? mParser.parse(content) : null;
        if (message == null) {
            try {
                // A missing or unparseable body is answered 400 before the subclass hears of it.
                response.sendResponse(400);
            } catch (javax.sip.SipException ex) {
                LoggerFactory.getLogger(getClass()).debug("", ex);
            }
            onCustomErrorReceived("Bad Request", 400);
        } else {
            onCustomMessageReceived(message, response);
        }
    }

    public Set<T> getQueuedMessages() {
        synchronized (mQueuedMessages) {
            return new LinkedHashSet<>(mQueuedMessages.keySet());
        }
    }

    public void clearQueuedMessages() {
        synchronized (mQueuedMessages) {
            mQueuedMessages.clear();
        }
    }

    /** Sends what waits in the queue, in the order it came. */
    public void sendQueuedMessages(SipManager sipManager) throws SipException {
        Map<T, String[]> queued;
        synchronized (mQueuedMessages) {
            // Copied and cleared under the lock, so sending happens outside it, and messages
            // queued meanwhile land in the emptied queue.
            queued = new LinkedHashMap<>(mQueuedMessages);
            mQueuedMessages.clear();
        }
        Iterator<Map.Entry<T, String[]>> it = queued.entrySet().iterator();
        try {
            while (it.hasNext()) {
                Map.Entry<T, String[]> entry = it.next();
                // If registration has gone, this puts the message back in mQueuedMessages instead
                // of sending it.
                send(sipManager, entry.getValue()[0], entry.getValue()[1], entry.getValue()[2], entry.getKey());
                // Removed only after send returned, so an exception leaves this message and the
                // rest in queued.
                it.remove();
            }
        } finally {
            // After an exception the unsent messages go back ahead of those queued meanwhile. E.g.
            // unsent A and B, with C queued meanwhile, leave the queue as A, B, C.
            if (!queued.isEmpty()) {
                synchronized (mQueuedMessages) {
                    queued.putAll(mQueuedMessages);
                    mQueuedMessages.clear();
                    mQueuedMessages.putAll(queued);
                }
            }
        }
    }
}
