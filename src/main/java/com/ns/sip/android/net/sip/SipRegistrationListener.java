package com.ns.sip.android.net.sip;

/**
 * Told how the registration of a local profile goes.
 */
public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    /**
     * @param expiryTime seconds the registration lasts; 0 after unregistering
     */
    void onRegistrationDone(String localProfileUri, long expiryTime);

    /**
     * Called instead of onRegistrationDone when registering or unregistering fails.
     */
    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
