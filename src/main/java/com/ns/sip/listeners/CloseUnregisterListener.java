/*
 * Closes the SipManager for one profile URI as soon as the unregistration it listens to ends,
 * whether it succeeded or failed.
 */
package com.ns.sip.listeners;

import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipManager;
import com.ns.sip.android.net.sip.SipRegistrationListener;

import org.slf4j.LoggerFactory;

/**
 * Closes the manager once the unregistration it listens to has ended, well or not.
 */
public class CloseUnregisterListener implements SipRegistrationListener {
    private final SipManager mSipManager;
    private final String mLocalProfileUri;

    public CloseUnregisterListener(SipManager sipManager, String localProfileUri) {
        mSipManager = sipManager;
        mLocalProfileUri = localProfileUri;
    }

    @Override
    public void onRegistering(String localProfileUri) {
    }

    @Override
    public void onRegistrationDone(String localProfileUri, long expiryTime) {
        // Success and failure both close, so the manager is closed whichever way the
        // unregistration ends.
        close();
    }

    @Override
    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
        close();
    }

    private void close() {
        // Errors are only logged because the listener methods declare no exceptions.
        try {
            mSipManager.close(mLocalProfileUri);
        } catch (SipException ex) {
            LoggerFactory.getLogger(getClass()).debug("", ex);
        }
    }
}
