package com.ralsaren.android.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralsaren.android.core.database.TextMessage;

import java.util.List;

/**
 * Shows one conversation as chat bubbles; incoming messages sit on the left and the device's own
 * messages on the right (ChatBubbleView places and colours each one from its message).
 */
public class ChatAdapter extends ArrayAdapter<TextMessage> {

	public ChatAdapter(Context context, List<TextMessage> messages) {
		super(context, 0, messages);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
	    ChatBubbleView listItemView = (ChatBubbleView) convertView;
	    if (convertView == null) {
	    	// Rows are reused, so each bind sets the whole bubble from its message again.
	    	listItemView = new ChatBubbleView(getContext());
	    }
	    listItemView.setTextMessage(getItem(position));
	    return listItemView;
    }
}
