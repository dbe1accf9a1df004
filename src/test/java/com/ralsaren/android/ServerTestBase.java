/*
 * Each test starts by clearing the static singletons and picking a free UDP port. A DispatchServer
 * started on loopback with a roster file then gets that port, and the login values for it are
 * saved in Preferences. logIn starts the service and waits until the roster has arrived. await and
 * take poll while running the main looper, so the program's main-thread work keeps going during
 * the wait. tearDown destroys the service before stopping the server.
 */
package com.ralsaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.util.concurrent.Callable;

import standin.dispatch.DispatchServer;

/** A stand-in dispatch server on loopback, and the application logged in to it as it does it. */
public abstract class ServerTestBase {
    protected DispatchServer mServer;
    protected TrboApplication mApp;
    protected DatabaseHelper mDb;

    /**
     * Runs once before the class's tests, so the property is set before any service is bound.
     */
    @BeforeClass
    public static void realServices() {
        // Robolectric then creates the service and calls its onBind, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        mServer = new DispatchServer("127.0.0.1", port, new File(System.getProperty("roster", "stubs/roster.txt")));
        mServer.start();
        mApp = (TrboApplication) RuntimeEnvironment.getApplication();
        mDb = DatabaseHelper.get(mApp);
        // The program will log in to loopback on this port, with these credentials and dispatch
        // center.
        Preferences.saveLoginPassword(mApp, "127.0.0.1", port, "1001", "secret", "dispatch");
    }

    @After
    public void tearDown() {
        // The service is destroyed and the looper drained first, so the shutdown work it queues
        // runs while the server still answers.
        mApp.destroyTrboService();
        shadowOf(Looper.getMainLooper()).idle();
        mServer.stop();
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of a 50 ms looper advance plus a 50 ms real sleep, which is about 10
        // seconds of real waiting before the AssertionError.
        for (int i = 0; i < 200; i++) {
            // the main thread's clock goes with the real one
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The broadcasts so far: a copy, since the program's threads add to them. */
    protected java.util.List<Intent> broadcasts() {
        java.util.List<Intent> intents = new java.util.ArrayList<>(shadowOf(mApp).getBroadcastIntents());
        // Null entries are dropped, so callers can read getAction without a check.
        intents.removeIf(java.util.Objects::isNull);
        return intents;
    }

    protected boolean broadcast(String action) {
        for (Intent intent : broadcasts())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    protected void logIn() throws Exception {
        mApp.startTrboService(TrboService.class, TrboManager.class);
        // Waits for the services broadcast and three radios in the database, the count the roster
        // file is expected to give.
        await(() -> broadcast(TrboService.ACTION_GOT_SERVICES) && mDb.getRadioList().size() == 3);
        // The register message is taken here, so a test's own take calls see only what comes after
        // the login.
        take("register");
    }

    /** What the server received, while the program's main thread runs. */
    protected DispatchServer.Received take(String extension) throws Exception {
        // Each round drains the main looper and then waits up to 50 ms for a message with this
        // extension, 200 rounds in all.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DispatchServer.Received received = mServer.takeReceived(extension, 50);
            if (received != null)
                return received;
        }
        throw new AssertionError("no " + extension);
    }

    protected TextMessage sent(String text) throws Exception {
        // Returns the first stored message with exactly this text, or null when none has it.
        for (TextMessage message : mDb.getTextMessageByQuery(null))
            if (text.equals(message.getText()))
                return message;
        return null;
    }

    /** The PTT state broadcast last. */
    protected int lastPttState() {
        // Stays -1 when no PTT broadcast has been sent yet; otherwise the later broadcasts
        // overwrite it, so the last one wins.
        int last = -1;
        for (Intent intent : broadcasts())
            if (TrboService.ACTION_CALL_PTT_CHANGED.equals(intent.getAction()))
                last = intent.getIntExtra(TrboService.EXTRA_PTT_STATE, -1);
        return last;
    }
}
