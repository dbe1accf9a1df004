package com.ralsaren.android.core.extention.message;

import android.text.TextUtils;

import com.ralsaren.android.core.extention.message.parameters.Subscriber;

/**
 * Fixed texts the mobile client sends as plain text messages, recognised by exact string match.
 */
public class MobileClientMessage {
    private static final String TEXT_CALL_ALERT_ON_CALL = "The subscriber is on a call at the moment. The call alert has been delivered as the text message.";
    private static final String TEXT_CALL_REJECTED = "Call rejected";
    
    public static MobileClientMessage CALL_ALERT_ON_CALL = new MobileClientMessage(TEXT_CALL_ALERT_ON_CALL);
    public static MobileClientMessage CALL_REJECTED = new MobileClientMessage(TEXT_CALL_REJECTED);
    
    private final String mText;    
    
    private MobileClientMessage(String text) {
        mText = text;
    }
        
    public String getText() {
        return mText;
    }
    
    /**
     * Maps a text without subject to one of the known mobile client messages.
     * 
     * @param sender
     * @param subject
     * @param messageBody 
     * 
     * @return mobile client message instance or null
     */
    public static MobileClientMessage create(Subscriber sender, String subject, String messageBody) {
        // Only messages without a subject are matched.
        if (TextUtils.isEmpty(subject))
            if (TEXT_CALL_ALERT_ON_CALL.equals(messageBody))
                return CALL_ALERT_ON_CALL;
            else if (TEXT_CALL_REJECTED.equals(messageBody))
                return CALL_REJECTED;
         
        return null;
    }
}
