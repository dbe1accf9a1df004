/*
 * Tracks SIP registration state for a service and keeps a notification in step with it.
 * Registration callbacks set the registering and connected flags. A lost connection or a failed
 * registration goes through disconnect, which clears the connected flag and asks the subclass to
 * refresh its notification. Server, SIP id, password and port are only stored for subclasses and
 * callers to read.
 */
package com.ns.sip;

import android.app.Service;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ns.sip.android.net.sip.SipRegistrationListener;
import com.ns.sip.listeners.IConnectionLostListener;

import org.slf4j.LoggerFactory;

public abstract class BaseRegistrationListener implements SipRegistrationListener, IConnectionLostListener {

    private static final Logger log;
    static {
        // The cast requires logback as the SLF4J backend; pinning the level to ERROR means the
        // debug calls in this class produce no output.
        log = (Logger) LoggerFactory.getLogger(BaseRegistrationListener.class);
        log.setLevel(Level.ERROR);
    }

    /**
     * Set on the first successful registration and never cleared, even after later disconnects.
     */
    private boolean mAtLeastOneSuccessfulConnectPerformed = false;
    private boolean mConnected = false;
    private boolean mRegistering = false;

    private final Service mService;
    private final String mServer;
    private final String mSipId;
    private final String mPassword;
    private final int mPort;

    public BaseRegistrationListener(Service service, String server, String sipId, String password, int port) {
        mService    = service;
        mServer     = server;
        mSipId      = sipId;
        mPassword   = password;
        mPort       = port;
    }

    @Override
    public void onConnectionLost() {
        log.debug("");
        disconnect();
    }

    @Override
    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
        log.debug("localProfileUri=" + localProfileUri + ", [" + errorCode + "] " + errorMessage);
        setRegistering(false);
        // Registering is cleared before disconnect, so the notification refresh that disconnect
        // triggers already sees it false.
        disconnect();
    }

    @Override
    public void onRegistrationDone(String localProfileUri, long expiryTime) {
        log.debug("localProfileUri=" + localProfileUri + ", expiryTime=" + expiryTime);
        mAtLeastOneSuccessfulConnectPerformed = true;
        setConnected(true);
        setRegistering(false);
        // Both flags change before the refresh so the notification reflects the new state;
        // onRegistering changes only its flag and triggers no refresh.
        updateNotification();
    }

    @Override
    public void onRegistering(String localProfileUri) {
        log.debug("localProfileUri=" + localProfileUri);
        setRegistering(true);
    }

    public void disconnect() {
        log.debug("");
        setConnected(false);
        updateNotification();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isAtLeastOneSuccessfulConnectPerformed() {
        return mAtLeastOneSuccessfulConnectPerformed;
    }

    private void setConnected(boolean connected) {
        log.debug("connected=" + connected);
        mConnected = connected;
    }

    public boolean isRegistering() {
        return mRegistering;
    }

    private void setRegistering(boolean registering) {
        log.debug("registering=" + registering);
        mRegistering = registering;
    }

    protected abstract void updateNotification();

    public Service getService() {
        return mService;
    }

    public String getServer() {
        return mServer;
    }

    public String getSipId() {
        return mSipId;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getPort() {
        return mPort;
    }
}
