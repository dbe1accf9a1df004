/*
 * Contract for a message body that can attach itself to a SIP message through a header factory and
 * report its media type, subtype and body text.
 */
package com.ns.sip;

import java.text.ParseException;

import javax.sip.PeerUnavailableException;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;

public interface ISipContent {

    void assign(final Message message, final HeaderFactory headerFactory) throws PeerUnavailableException, ParseException;

    String getMediaType();

    String getMediaSubtype();

    String getBody();

    String getBodyForType(String mediaType, String mediaSubtype);
}
