/*
 * Serializable value holder for an incoming call: call id, session description and address, plus a
 * mode and id that only the five-argument constructor sets and that together mark the invite as an
 * extension.
 */
package com.ralsaren;

import java.io.Serializable;

public class CallInvite implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mCallId;
    private String mSessionDescription;
    private String mAddress;

    private Integer mMode;
    private Long mId;

    public CallInvite(String callId, String sessionDescription, String address)
    {
        mCallId = callId;
        mSessionDescription = sessionDescription;
        mAddress = address;
    }

    public CallInvite(String callId, String sessionDescription, int mode, long id, String address)
    {
        mCallId = callId;
        mSessionDescription = sessionDescription;
        mMode = mode;
        mId = id;
        mAddress = address;
    }

    public String getCallId()
    {
        return mCallId;
    }

    public String getSessionDescription()
    {
        return mSessionDescription;
    }

    /**
     * Unboxes mMode, so call it only when isExtention() is true; the three-argument constructor
     * leaves the field null, and unboxing null throws.
     */
    public int getMode()
    {
        return mMode;
    }

    public long getId()
    {
        return mId;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public boolean isExtention()
    {
        return mMode != null && mId != null;
    }
}
