/*
 * Holds one message body with its media type and subtype, and writes it into a SIP message under a
 * matching Content-Type header.
 */
package com.ns.sip;

import java.text.ParseException;

import javax.sip.PeerUnavailableException;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;

public class SipContent implements ISipContent {
  
  
  private final String mMediaType;
  private final String mMediaSubtype;
  private final String mContent;

  
  /**
   * No argument is checked; a null type or subtype makes getBodyForType throw.
   */
  public SipContent(final String typeName, final String subtypeName, final String body) {
    mMediaType = typeName;
    mMediaSubtype = subtypeName;
    mContent = body;
  }


  @Override
  public String getBody() {
    return mContent;
  }


  @Override
  public String getMediaSubtype() {
    return mMediaSubtype;
  }


  @Override
  public String getMediaType() {
    return mMediaType;
  }
  
  
  @Override
  public void assign(Message message, final HeaderFactory headerFactory) throws PeerUnavailableException, ParseException {
    message.setContent(mContent, headerFactory.createContentTypeHeader(mMediaType, mMediaSubtype));
  }


  @Override
  public String getBodyForType(String mainType, String subType) {
    // Both parts must match exactly and case-sensitively; for example, a text/plain part asked for
    // "text" and "xml" gives null.
    return (  mMediaType.equals(mainType)
           && mMediaSubtype.equals(subType))
           ? getBody() : null;
  }
}
