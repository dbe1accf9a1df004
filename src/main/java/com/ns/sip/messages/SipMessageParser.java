package com.ns.sip.messages;

import com.ns.sip.ISipContent;

/**
 * Turns the messages of an extension protocol into SIP message bodies and back.
 */
public abstract class SipMessageParser<T> {

    /**
     * The text becomes the body of the SIP request.
     */
    public abstract String compose(T message);

    /**
     * Returns null when the text is not a message of this protocol.
     */
    public abstract T parse(String s);

    public T parse(ISipContent content) {
        // Missing content gives null, as text of another protocol does.
        return content != null ? parse(content.getBody()) : null;
    }
}
