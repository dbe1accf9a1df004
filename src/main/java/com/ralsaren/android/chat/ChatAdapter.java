package com.ralsaren.android.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.Subscriber;

import java.util.List;

/**
 * Shows one conversation as chat bubbles; incoming messages sit on the left and the device's own
 * messages on the right (ChatBubbleView colours each one from its message).
 */
public class ChatAdapter extends ArrayAdapter<TextMessage> {

	public ChatAdapter(Context context, List<TextMessage> messages) {
		super(context, 0, messages);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
	    FrameLayout listItemView = (FrameLayout) convertView;
	    if (convertView == null) {
	    	// Rows are reused, so each bind sets the whole bubble and its side from its message again.
	    	listItemView = new FrameLayout(getContext());
	    	listItemView.addView(new ChatBubbleView(getContext()));
	    }
	    ChatBubbleView bubble = (ChatBubbleView) listItemView.getChildAt(0);
	    TextMessage message = getItem(position);
	    bubble.setTextMessage(message);
	    // sender type 4 is an own message
	    bubble.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
	    		FrameLayout.LayoutParams.WRAP_CONTENT, message.getSenderType() == Subscriber.TYPE_LOCAL ? Gravity.RIGHT : Gravity.LEFT));
	    return listItemView;
    }
}
