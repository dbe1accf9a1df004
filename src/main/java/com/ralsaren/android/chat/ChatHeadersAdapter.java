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
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.Subscriber;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One row per conversation with its name, latest text, time, and an unread marker.
 */
public class ChatHeadersAdapter extends ArrayAdapter<TextMessage> {
	/**
	 * The format uses the 12-hour "hh" with no AM/PM marker. SimpleDateFormat is not thread-safe,
	 * so this shared instance should only be used on the UI thread.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("hh:mm dd.MM.yy", Locale.getDefault());
	
	public ChatHeadersAdapter(Context context, List<TextMessage> employees) {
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
		TextMessage message = getItem(position);
		lineOneView.setText(message.getDialogName() != null ? message.getDialogName() : getContext().getString(R.string.unknown));
		// 4 is the device's own text, which gets the "you" prefix; a group's texts name their sender.
		if (message.getSenderType() == Subscriber.TYPE_LOCAL) {
			lineTwoView.setText(getContext().getString(R.string.you) + ": " + message.getText());
		} else if (message.getDialogType() == Subscriber.TYPE_GROUP) {
			lineTwoView.setText((message.getSenderName() != null ? message.getSenderName()
					: getContext().getString(R.string.unknown_radio)) + ": " + message.getText());
		} else {
			lineTwoView.setText(message.getText());
		}
		textView3.setText(DATE_TIME_FORMAT.format(message.getDate()));
		formatRow(imageView1, listItemView, lineOneView, lineTwoView, message.getRead());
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
