package com.ralsaren.android.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.DispatcherMessage;
import com.ralsaren.database.Group;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.Radio;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.util.DatabaseHelper;
import com.ralsaren.database.util.IMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One row per conversation with its name, latest text, time, and an unread marker.
 */
public class ChatHeadersAdapter extends ArrayAdapter<IMessage> {
	/**
	 * The format uses the 12-hour "hh" with no AM/PM marker. SimpleDateFormat is not thread-safe,
	 * so this shared instance should only be used on the UI thread.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("hh:mm dd.MM.yy", Locale.getDefault());
	
	public ChatHeadersAdapter(Context context, List<IMessage> employees) {
		super(context, R.layout.row_chat, employees);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    View listItemView = convertView;
	    if (convertView == null) {
	    	listItemView = inflater.inflate(R.layout.row_chat, parent, false);
	    }
	    
	    TextView lineOneView = (TextView) listItemView.findViewById(R.id.textView1);
	    TextView lineTwoView = (TextView) listItemView.findViewById(R.id.textView2);
	    TextView textView3 = (TextView) listItemView.findViewById(R.id.textView3);
	    ImageView imageView1 = (ImageView) listItemView.findViewById(R.id.imageView1);
		
		Object item = getItem(position);
		if (item instanceof RadioMessage) {
			RadioMessage message = (RadioMessage)item;
			Radio to = DatabaseHelper.get(getContext()).getRadioById(message.getToId());
			// -2147483648 marks a message sent from this computer
			if (message.getFromId() != -2147483648L) {
				Radio from = DatabaseHelper.get(getContext()).getRadioById(message.getFromId());
				lineOneView.setText(from != null ? from.getDisplayName() : getContext().getString(R.string.unknown_radio));
				lineTwoView.setText(message.getText());
			}
			else {
				// For a message the device sent, the row is titled with the recipient and the text
				// gets the "you" prefix.
				lineOneView.setText(to != null ? to.getDisplayName() : getContext().getString(R.string.unknown_radio));
				lineTwoView.setText(getContext().getString(R.string.you) + ": " + message.getText());
			}
			textView3.setText(DATE_TIME_FORMAT.format(message.getDate()));
			formatRow(imageView1, listItemView, lineOneView, lineTwoView, message.getRead());
		}
		else if (item instanceof GroupMessage) {
			GroupMessage message = (GroupMessage)item;
			Group group = DatabaseHelper.get(getContext()).getGroupByGroupId(message.getGroupId());
			// Gravity is set only for group and dispatcher rows, so a reused radio row keeps
			// whatever gravity it had before.
			lineOneView.setGravity(Gravity.LEFT);
			lineTwoView.setGravity(Gravity.LEFT);
			// The group must exist in the database, because a missing group throws here.
			lineOneView.setText(group.getName());
			if (message.getFromId() != -2147483648L) {
				String from;
				// from type 1 is a radio, 2 is a dispatcher
				if (message.getFromType() == 1) {
					Radio r = DatabaseHelper.get(getContext()).getRadioById(message.getFromId());
					if (r != null) {
						from = r.getDisplayName();
					} else {
						from = getContext().getString(R.string.unknown_radio);
					}
				} else if (message.getFromType() == 2) {
					Dispatcher d = DatabaseHelper.get(getContext()).getDispatcherById(message.getFromId());
					if (d != null) {
						from = d.getDisplayName();
					} else {
						// An unknown dispatcher or an unknown sender type falls back to the
						// unknown-radio label.
						from = getContext().getString(R.string.unknown_radio);
					}
				} else {
					from = getContext().getString(R.string.unknown_radio);
				}
				lineTwoView.setText(from + ": " + message.getText());
			} else {
				lineTwoView.setText(getContext().getString(R.string.you) + ": " + message.getText());
			}
			
			textView3.setText(DATE_TIME_FORMAT.format(message.getDate()));
			formatRow(imageView1, listItemView, lineOneView, lineTwoView, message.getRead());
		}
		else if (item instanceof DispatcherMessage) {
			DispatcherMessage message = (DispatcherMessage)item;
			Dispatcher dispatcher = DatabaseHelper.get(getContext()).getDispatcherById(message.getDispatcherId());
			lineOneView.setGravity(Gravity.LEFT);
			lineTwoView.setGravity(Gravity.LEFT);
			lineOneView.setText(dispatcher != null ? dispatcher.getDisplayName() : getContext().getString(R.string.unknown_radio));
			lineOneView.setText(dispatcher != null ? dispatcher.getDisplayName() : getContext().getString(R.string.unknown_radio));
			// A dispatcher message without the incoming flag is one the device sent.
			if (message.getIncoming() == true) {
				lineTwoView.setText(message.getText());
			}
			else {
				lineTwoView.setText(getContext().getString(R.string.you) + ": " + message.getText());
			}
			textView3.setText(DATE_TIME_FORMAT.format(message.getDate()));
			formatRow(imageView1, listItemView, lineOneView, lineTwoView, message.getRead());
		}
		
	    return listItemView;
	}

	/**
	 * Sets both states each time, because rows are reused and would otherwise keep a stale unread
	 * look.
	 */
	private void formatRow(ImageView imageView1, View listItemView, TextView lineOneView, TextView lineTwoView, boolean read) {
		if (read == false) {
			lineTwoView.setTypeface(null, Typeface.BOLD);
			imageView1.setImageResource(R.drawable.rect_unread_dialog);
		}
		else {
			lineTwoView.setTypeface(null, Typeface.NORMAL);
			imageView1.setImageDrawable(null);
		}
	}		

}
