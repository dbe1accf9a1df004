/*
 * Describes one SIP account whose user name and domain are fixed when it is made and whose other
 * settings are filled in through Builder. Builder changes its own private profile, and build()
 * hands out a field-by-field copy of it, so one builder can keep being changed and built again
 * without touching profiles it already returned. Only expiry and re-registration interval can
 * still be changed on a built profile, and those changes are seen by everyone who holds that
 * instance.
 */
package com.ns.sip.android.net.sip;

/**
 * A SIP account: user name at a server domain and port, with what registration needs (password,
 * expiry and re-registration interval in seconds, and how long to wait for the server's answer).
 */
public class SipProfile {
    private final String mUserName;
    private final String mSipDomain;
    /**
     * The default is the usual SIP port.
     */
    private int mPort = 5060;
    private String mPassword;
    private String mProtocol = "UDP";
    private boolean mAutoRegistration;
    private boolean mSendKeepAlive;
    /**
     * The expiry and the re-registration interval both default to one hour in seconds, and the
     * answer timeout defaults to 5 seconds.
     */
    private int mExpires = 3600;
    private int mRegisterInterval = 3600;
    private int mRegisterTimeout = 5;

    /**
     * This constructor is private, so the only way to get a profile is through Builder.
     */
    private SipProfile(String userName, String sipDomain) {
        mUserName = userName;
        mSipDomain = sipDomain;
    }

    /**
     * The port is not part of the URI: user "bob" at domain "host" gives "sip:bob@host" for any
     * port. Two profiles that differ only in port therefore give the same string.
     */
    public String getUriString() {
        return "sip:" + mUserName + "@" + mSipDomain;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getSipDomain() {
        return mSipDomain;
    }

    public int getPort() {
        return mPort;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public boolean getAutoRegistration() {
        return mAutoRegistration;
    }

    public boolean getSendKeepAlive() {
        return mSendKeepAlive;
    }

    public int getExpires() {
        return mExpires;
    }

    /**
     * This changes the built profile itself, unlike the Builder setters.
     */
    public void setExpires(int expires) {
        mExpires = expires;
    }

    public int getRegisterInterval() {
        return mRegisterInterval;
    }

    public void setRegisterInterval(int registerInterval) {
        mRegisterInterval = registerInterval;
    }

    public int getRegisterTimeout() {
        return mRegisterTimeout;
    }

    @Override
    public String toString() {
        return getUriString();
    }

    public static class Builder {
        /**
         * This is the profile the setters fill in; callers never receive it directly.
         */
        private final SipProfile mProfile;

        public Builder(String userName, String serverDomain) {
            mProfile = new SipProfile(userName, serverDomain);
        }

        /**
         * Every field is copied one by one, so a field added to SipProfile must also be added here
         * or build() will drop it.
         */
        public Builder(SipProfile profile) {
            mProfile = new SipProfile(profile.mUserName, profile.mSipDomain);
            mProfile.mPort = profile.mPort;
            mProfile.mPassword = profile.mPassword;
            mProfile.mProtocol = profile.mProtocol;
            mProfile.mAutoRegistration = profile.mAutoRegistration;
            mProfile.mSendKeepAlive = profile.mSendKeepAlive;
            mProfile.mExpires = profile.mExpires;
            mProfile.mRegisterInterval = profile.mRegisterInterval;
            mProfile.mRegisterTimeout = profile.mRegisterTimeout;
        }

        public Builder setPassword(String password) {
            mProfile.mPassword = password;
            return this;
        }

        public Builder setPort(int port) {
            mProfile.mPort = port;
            return this;
        }

        public Builder setProtocol(String protocol) {
            mProfile.mProtocol = protocol;
            return this;
        }

        public Builder setAutoRegistration(boolean autoRegistration) {
            mProfile.mAutoRegistration = autoRegistration;
            return this;
        }

        public Builder setSendKeepAlive(boolean sendKeepAlive) {
            mProfile.mSendKeepAlive = sendKeepAlive;
            return this;
        }

        public Builder setExpires(int expires) {
            mProfile.mExpires = expires;
            return this;
        }

        public Builder setRegisterInterval(int registerInterval) {
            mProfile.mRegisterInterval = registerInterval;
            return this;
        }

        public Builder setRegisterTimeout(int registerTimeout) {
            mProfile.mRegisterTimeout = registerTimeout;
            return this;
        }

        public SipProfile build() {
            // Returning a copy means later Builder calls do not change a profile that was already
            // built.
            return new Builder(mProfile).mProfile;
        }
    }
}
