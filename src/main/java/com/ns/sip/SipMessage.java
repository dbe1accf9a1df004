/*
 * Describes a SIP request to send: its method, its body and, optionally, the local part of a
 * Call-ID, plus a retry interval for the caller. buildCallIdHeader turns the stored local part
 * back into a full Call-ID using the provider's listening address.
 */
package com.ns.sip;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gov.nist.javax.sip.header.CallID;
import javax.sip.SipProvider;
import javax.sip.header.CallIdHeader;
import org.slf4j.LoggerFactory;

public class SipMessage {

  private static final Pattern PATTERN_CALL_ID = Pattern.compile("(.+)@(.+)");
  
  
  private final String mCallId;
  private final String mMethod;
  private final ISipContent mSipContent;
  private int mRetryInterval = 1000;
  
  
  public SipMessage(final String method, final ISipContent sipContent) {
    mSipContent = sipContent;
    mMethod = method;
    mCallId = null;
  }

  
  public SipMessage(final String method, final ISipContent sipContent, final String callId) {
    mSipContent = sipContent;
    mMethod = method;
    mCallId = callId;
  }
  
  
  public SipMessage(final String method, final ISipContent sipContent, final CallIdHeader callIdHeader) {
    mSipContent = sipContent;
    mMethod = method;
    if (callIdHeader != null) {
      Matcher m = PATTERN_CALL_ID.matcher(callIdHeader.getCallId());
      if (m.find()) {
        mCallId = m.group(1);
      } else {
        mCallId = callIdHeader.getCallId();
      }
    } else {
      mCallId = null;
    }
  }
  
  
  public String getMethod() {
    return mMethod;
  }


  public ISipContent getSipContent() {
    return mSipContent;
  }


  public String getCallId() {
    return mCallId;
  }


  public int getRetryInterval() {
    return mRetryInterval;
  }


  public void setRetryInterval(int retryInterval) {
    mRetryInterval = retryInterval;
  }

  
  public CallIdHeader buildCallIdHeader(SipProvider sipProvider) {
    CallID callIdHeader = new CallID();
    try {
      callIdHeader.setCallId(getCallId() + "@" + sipProvider.getListeningPoint().getIPAddress());
    } catch (ParseException e) {
      LoggerFactory.getLogger(getClass()).debug("", e);
    }
    return callIdHeader;
  }
  
  
}
