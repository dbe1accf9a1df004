/*
 * Keeps a received SIP request together with the helper that answers it, so that a response can be
 * sent later; each sendResponse call passes the stored request on to the helper.
 */
package com.ns.sip;

import com.ns.sip.com.android.server.sip.SipHelper;

import javax.sip.RequestEvent;
import javax.sip.SipException;

public class PendingResponse {
  
  
  protected final RequestEvent mRequestEvent;
  protected final SipHelper mSipHelper;
  
  public PendingResponse(RequestEvent requestEvent, SipHelper  sipHelper) {
    mRequestEvent = requestEvent;
    mSipHelper = sipHelper;
  }
  
  
  public void sendResponse(int statusCode) throws SipException {
    mSipHelper.sendResponse(mRequestEvent, statusCode);
  }
  
  
  public void sendResponse(int statusCode, SipContent content) throws SipException {
    mSipHelper.sendResponseExt(mRequestEvent, statusCode, content);
  }
}
