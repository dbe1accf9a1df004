package com.ralsaren.android.chat;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.DispatcherMessage;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.Radio;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.util.DatabaseHelper;
import com.ralsaren.database.util.IMessage;

import java.util.List;

/**
 * Shows one conversation as chat bubbles; incoming messages sit on the left and the device's own
 * messages on the right. Showing a row marks its message as read.
 */
public class ChatAdapter<T extends IMessage> extends ArrayAdapter<T> {

	private int mColorWhite;
	private int mColorBlack;
	private int mColorPurple;

	public ChatAdapter(TrboActivity activity, List<T> employees, DatabaseHelper dbHelper) {
		super(activity, R.layout.row_chat, employees);
		mColorWhite = activity.getResources().getColor(android.R.color.white);
		mColorBlack = activity.getResources().getColor(android.R.color.black);
		mColorPurple = activity.getResources().getColor(R.color.purple_dark);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    FrameLayout listItemView = (FrameLayout) convertView;
	    if (convertView == null) {
	    	// Rows are reused, so each bind below must set gravity, background and both colours
	    	// again for every branch.
	    	listItemView = (FrameLayout) inflater.inflate(R.layout.row_chat_baloon, parent, false);
	    }

	    TextView lineOneView = (TextView) listItemView.findViewById(R.id.textView1);
	    TextView lineTwoView = (TextView) listItemView.findViewById(R.id.textView2);
	    LinearLayout linearLayout1 = (LinearLayout) listItemView.findViewById(R.id.linearLayout1);
	    
	    initRow(position, linearLayout1, lineOneView, lineTwoView);
	    
	    return listItemView;
    }

	/**
	 * Styles a row from a radio sender id. An id found in the database shows its name, an unknown
	 * id shows the unknown-radio label, and both sit on the left.
	 */
	protected final void updateRow(long fromId, LinearLayout linearLayout1, TextView lineOneView, TextView lineTwoView) {
		// -2147483648 marks a message sent from this computer
		if (fromId != -2147483648L) {
			Radio from = DatabaseHelper.get(getContext()).getRadioById(fromId);
			if (from != null) {
				lineOneView.setText(from.getDisplayName());
				((FrameLayout.LayoutParams)linearLayout1.getLayoutParams()).gravity = Gravity.LEFT;
				linearLayout1.setBackgroundResource(R.drawable.chat_other);
				lineOneView.setTextColor(mColorPurple);
				lineTwoView.setTextColor(mColorBlack);
			} else {
				lineOneView.setText(R.string.unknown_radio);
				((FrameLayout.LayoutParams)linearLayout1.getLayoutParams()).gravity = Gravity.LEFT;
				linearLayout1.setBackgroundResource(R.drawable.chat_other);
				lineOneView.setTextColor(mColorPurple);
				lineTwoView.setTextColor(mColorBlack);
			}
		} else {
			lineOneView.setText(R.string.you);
			((FrameLayout.LayoutParams)linearLayout1.getLayoutParams()).gravity = Gravity.RIGHT;
			linearLayout1.setBackgroundResource(R.drawable.chat_me);
			lineOneView.setTextColor(mColorWhite);
			lineTwoView.setTextColor(mColorWhite);
		}
	}
	
	/**
	 * Styles a row from a dispatcher. A null dispatcher gets the unknown-radio style even when the
	 * message is outgoing.
	 */
	protected final void updateRow(Dispatcher dispatcher, boolean incoming, LinearLayout linearLayout1, TextView lineOneView, TextView lineTwoView) {
		if (dispatcher != null) {
			if (incoming) {
				((FrameLayout.LayoutParams)linearLayout1.getLayoutParams()).gravity = Gravity.LEFT;
				linearLayout1.setBackgroundResource(R.drawable.chat_other);
				lineOneView.setText(dispatcher.getDisplayName());
				lineOneView.setTextColor(mColorPurple);
				lineTwoView.setTextColor(mColorBlack);
			} else {
				((FrameLayout.LayoutParams)linearLayout1.getLayoutParams()).gravity = Gravity.RIGHT;
				linearLayout1.setBackgroundResource(R.drawable.chat_me);
				lineOneView.setText(R.string.you);
				lineOneView.setTextColor(mColorWhite);
				lineTwoView.setTextColor(mColorWhite);
			}
		} else {
			lineOneView.setText(R.string.unknown_radio);
			((FrameLayout.LayoutParams)linearLayout1.getLayoutParams()).gravity = Gravity.LEFT;
			linearLayout1.setBackgroundResource(R.drawable.chat_other);
			lineOneView.setTextColor(mColorPurple);
			lineTwoView.setTextColor(mColorBlack);
		}
	}

	/**
	 * Chooses the style from the message type and writes back any unread message, so the database
	 * is written while the view is drawn.
	 */
	protected void initRow(int position, LinearLayout linearLayout1, TextView lineOneView, TextView lineTwoView) {
		IMessage message = this.getItem(position);
		if (message instanceof RadioMessage) {
			RadioMessage radioMessage = (RadioMessage)message;
			if (radioMessage.getFromId() == -2147483648L) {
				
			}
			updateRow(radioMessage.getFromId(), linearLayout1, lineOneView, lineTwoView);
			if (radioMessage.getRead() == false) {
				DatabaseHelper.get(getContext()).update(radioMessage);
			}
		} else if (message instanceof GroupMessage) {
			GroupMessage groupMessage = (GroupMessage)message;
			// from type 1 is a radio, 2 is a dispatcher
			if (groupMessage.getFromType() == 1) {
				// A sender type other than 1 or 2 skips styling, so a reused row keeps the look of
				// its previous message.
				updateRow(groupMessage.getFromId(), linearLayout1, lineOneView, lineTwoView);
			} else if (groupMessage.getFromType() == 2) {
				Dispatcher dispatcher = DatabaseHelper.get(getContext()).getDispatcherById(groupMessage.getFromId());
				// A group message from a dispatcher is always shown as incoming.
				updateRow(dispatcher, true, linearLayout1, lineOneView, lineTwoView);
			}
			if (groupMessage.getRead() == false) {
				DatabaseHelper.get(getContext()).update(groupMessage);
			}
		} else if (message instanceof DispatcherMessage) {
			DispatcherMessage dispatcherMessage = (DispatcherMessage)message;
			Dispatcher dispatcher = DatabaseHelper.get(getContext()).getDispatcherById(dispatcherMessage.getDispatcherId());
			updateRow(dispatcher, dispatcherMessage.getIncoming(), linearLayout1, lineOneView, lineTwoView);
			if (dispatcherMessage.getRead() == false) {
				DatabaseHelper.get(getContext()).update(dispatcherMessage);
			}
		}
	    lineTwoView.setText(message.getText());
	    // Kept visible here because rows are reused and a row may have been hidden before.
	    lineOneView.setVisibility(View.VISIBLE);
	}

}
