/*
 * Drives SipManager against a DispatchServer started on loopback at a free UDP port before each
 * test and stopped after it. Registration results, delivered and received custom messages and call
 * events are turned into short strings on a blocking queue, since the callbacks arrive on other
 * threads. Each step waits up to five seconds for the next string and compares it. A
 * SipMessageProcessor whose parser keeps texts as they are carries the plain-text extension
 * messages. Each test opens the manager with a profile whose password decides whether the server
 * accepts it.
 */
package com.ns.sip.android.net.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ns.sip.ISipContent;
import com.ns.sip.PendingResponse;
import com.ns.sip.SipContent;
import com.ns.sip.SipMessage;
import com.ns.sip.SipMultipartContent;
import com.ns.sip.listeners.IConnectionLostListener;
import com.ns.sip.messages.SipMessageParser;
import com.ns.sip.messages.SipMessageProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.dispatch.DispatchServer;

/** The program's SIP layer against the stand-in dispatch server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {
    private static final String TYPE = "application";
    private static final String SUBTYPE = "mobile-extention";

    private DispatchServer mServer;
    private int mPort;
    private SipManager mManager;
    /**
     * Filled from callback threads and drained by next(); a null from next() means no event came
     * within five seconds.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

    private final SipRegistrationListener mRegistrationListener = new SipRegistrationListener() {
        @Override
        public void onRegistering(String uri) {
        }

        @Override
        public void onRegistrationDone(String uri, long expiryTime) {
            // Unregistration is reported here too, with expiry 0.
            mEvents.add("registered " + expiryTime);
        }

        @Override
        public void onRegistrationFailed(String uri, int errorCode, String errorMessage) {
            // The code is 407 for a wrong password and SipManager.ERROR_TIME_OUT when nothing
            // answers.
            mEvents.add("failed " + errorCode);
        }
    };

    /** Messages are plain texts here. */
    private final SipMessageProcessor<String> mProcessor = new SipMessageProcessor<String>(new SipMessageParser<String>() {
        @Override
        public String compose(String message) {
            return message;
        }

        @Override
        public String parse(String s) {
            // Only texts beginning with "extention=" parse; any other text gives null, and a
            // server message of that kind is expected to be answered 400.
            return s.startsWith("extention=") ? s : null;
        }
    }, profile("secret"), new SipProfile.Builder("dispatch", "127.0.0.1").build()) {
        @Override
        public void onCustomMessageReceived(String message, PendingResponse response) {
            // Answers 200 from the callback; a failure to send it is rethrown unchecked on the
            // callback's thread.
            mEvents.add("received " + message);
            try {
                response.sendResponse(200);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public boolean onCustomMessageDelivered(String message, String response, int errorCode, String errorMessage) {
            mEvents.add("delivered " + errorCode + " " + message);
            return true;
        }

        @Override
        public void onCustomErrorReceived(String errorMessage, int errorCode) {
        }
    };

    private SipProfile profile(String password) {
        // Built anew on each call, so the port is whatever mPort holds at that moment; expires 70
        // is the value the registration tests expect back.
        return new SipProfile.Builder("1001", "127.0.0.1").setPassword(password).setPort(mPort)
                .setAutoRegistration(true).setExpires(70).setRegisterInterval(60).setRegisterTimeout(2).build();
    }

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind the same one.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            mPort = socket.getLocalPort();
        }
        mServer = new DispatchServer("127.0.0.1", mPort, new File("stubs/roster.txt"));
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Only when a test opened the manager; it is closed by the same URI the profile builds.
        if (mManager != null)
            mManager.close(profile("secret").getUriString());
        mServer.stop();
    }

    private String next() throws InterruptedException {
        // Gives null after five seconds without an event, which fails the assertEquals that
        // follows.
        return mEvents.poll(5, TimeUnit.SECONDS);
    }

    private void open(String password) throws Exception {
        mManager = SipManager.newInstance(RuntimeEnvironment.getApplication());
        mManager.open(profile(password), mRegistrationListener, mProcessor, null, null, "test");
    }

    @Test
    public void registersWithThePasswordAndUnregisters() throws Exception {
        open("secret");
        // The expiry reported is the 70 the profile asked for, and the server records the same.
        assertEquals("registered 70", next());
        assertTrue(mManager.isRegistered(profile("secret").getUriString()));
        assertEquals(70, mServer.getRegisteredExpires());
        // The unregistration comes back through onRegistrationDone with expiry 0, and the server's
        // recorded expiry drops to 0.
        mManager.unregister(profile("secret"), mRegistrationListener);
        assertEquals("registered 0", next());
        assertEquals(0, mServer.getRegisteredExpires());
        assertFalse(mManager.isRegistered(profile("secret").getUriString()));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        open("wrong");
        // The server answers the wrong password with 407 and never counts the client as
        // registered.
        assertEquals("failed 407", next());
        assertFalse(mManager.isRegistered(profile("wrong").getUriString()));
        assertFalse(mServer.isClientRegistered());
    }

    @Test
    public void aRegistrationThatIsNeverAnsweredFails() throws Exception {
        // nothing listens on this port (stopping the server just after its start can race its thread)
        try (DatagramSocket socket = new DatagramSocket(0)) {
            mPort = socket.getLocalPort();
        }
        // mPort now holds a second free port with no server on it, and profile() reads it when
        // open builds the profile, so the REGISTER gets no answer.
        open("secret");
        assertEquals("failed " + SipManager.ERROR_TIME_OUT, next());
    }

    @Test
    public void anUnregistrationThatIsNeverAnsweredFailsAndLosesNoConnection() throws Exception {
        mManager = SipManager.newInstance(RuntimeEnvironment.getApplication());
        // A connection-lost listener is added; had it fired before the timeout, "lost" would come
        // out of the queue first and the next assertion would fail.
        mManager.open(profile("secret"), mRegistrationListener, mProcessor, null, new IConnectionLostListener() {
            @Override
            public void onConnectionLost() {
                mEvents.add("lost");
            }
        }, "test");
        assertEquals("registered 70", next());
        // With the server stopped after registering, the unregistration gets no answer.
        mServer.stop();
        mManager.unregister(profile("secret"), mRegistrationListener);
        assertEquals("failed " + SipManager.ERROR_TIME_OUT, next());
    }

    @Test
    public void messagesGoBothWaysAndWaitForTheRegistration() throws Exception {
        // With no manager the message is only queued; it stays there until registration and the
        // explicit sendQueuedMessages call.
        mProcessor.send(null, "MESSAGE", TYPE, SUBTYPE, "extention=check");
        assertEquals(1, mProcessor.getQueuedMessages().size());
        open("secret");
        assertEquals("registered 70", next());
        mProcessor.sendQueuedMessages(mManager);
        assertEquals("delivered 200 extention=check", next());
        // The server keeps what it received; takeReceived waits up to 2000 ms for the message
        // whose extension is "check".
        assertEquals("extention=check", mServer.takeReceived("check", 2000).body);

        mProcessor.send(mManager, "MESSAGE", TYPE, SUBTYPE, "extention=alarm\r\nsource=radio:72:John");
        assertEquals("delivered 200 extention=alarm\r\nsource=radio:72:John", next());
        // Lines after the first are read back by name through value().
        assertEquals("radio:72:John", mServer.takeReceived("alarm", 2000).value("source"));

        // The server's own sends return the client's answer: 200 after the processor's callback,
        // 400 for a text the parser rejects.
        assertEquals(200, mServer.sendMessage("extention=unregister"));
        assertEquals("received extention=unregister", next());
        assertEquals(400, mServer.sendMessage("not an extension message"));
    }

    @Test
    public void aCallWithAMultipartInviteIsAnsweredTalksInDialogAndEnds() throws Exception {
        open("secret");
        assertEquals("registered 70", next());
        SipSession session = mManager.createSipSession(profile("secret"));
        session.setListener(new SipSession.Listener() {
            @Override
            public void onCallEstablished(ISipSession s, ISipContent content) {
                // Records whether the answer carried an application/sdp body.
                mEvents.add("established " + (content.getBodyForType("application", "sdp") != null));
            }

            @Override
            public void onCustomMessageDelivered(ISipSession s, int code, String error, SipMessage message) {
                mEvents.add("in dialog " + code);
            }

            @Override
            public void onCustomMessageReceived(ISipSession s, SipMessage message, PendingResponse response) {
                mEvents.add("from server " + message.getSipContent().getBody());
                try {
                    response.sendResponse(200);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onCallEnded(ISipSession s) {
                mEvents.add("ended");
            }
        });
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        // The INVITE carries two parts: the SDP offer and the extension text naming group 1 as
        // target.
        session.makeCall(new SipProfile.Builder("dispatch", "127.0.0.1").setPort(mPort).build(), 3,
                new SipMultipartContent(new SipContent("application", "sdp", sdp),
                        new SipContent(TYPE, SUBTYPE, "extention=voiceCall\r\ntarget=group:1:\r\nprivate=0")));
        assertEquals("established true", next());
        assertTrue(session.isInCall());
        // The INVITE is not queued as a received voiceCall message; the server keeps it as a call
        // under the session's Call-ID, with the offer text.
        DispatchServer.Received invite = mServer.takeReceived("voiceCall", 2000);
        assertNull(invite);
        DispatchServer.Call call = mServer.getCall(session.getCallId());
        assertNotNull(call);
        assertTrue(call.offer.contains("target=group:1:"));

        // An in-dialog INVITE with ptt=ON asks for the floor: 200 while it is free, 486 once the
        // server marks it busy.
        session.sendSipMessage(new SipMessage("INVITE", new SipContent(TYPE, SUBTYPE, "extention=voiceCall\r\nptt=ON")));
        assertEquals("in dialog 200", next());
        mServer.setFloorBusy(true);
        session.sendSipMessage(new SipMessage("INVITE", new SipContent(TYPE, SUBTYPE, "extention=voiceCall\r\nptt=ON")));
        assertEquals("in dialog 486", next());

        // The server can send into the dialog too; the session's listener answers it 200.
        assertEquals(200, mServer.sendInDialog(call, "INVITE", "extention=voiceCall\r\nptt=OFF"));
        assertEquals("from server extention=voiceCall\r\nptt=OFF", next());

        session.endCall();
        // The server drops the call some time after endCall, so its call table is polled every 20
        // ms for up to three seconds.
        long end = System.currentTimeMillis() + 3000;
        while (mServer.getCall(session.getCallId()) != null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNull(mServer.getCall(session.getCallId()));
    }
}
