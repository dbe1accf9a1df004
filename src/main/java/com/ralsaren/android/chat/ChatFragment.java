package com.ralsaren.android.chat;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaren.Log;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.database.DispatcherMessage;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.util.DatabaseHelper;
import com.ralsaren.database.util.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the latest message of each conversation, newest first, filtered by the search box, and
 * opens the chosen conversation.
 */
public class ChatFragment extends ListFragment implements Comparator<IMessage> {
	
	private static final String TAG = ChatFragment.class.getCanonicalName();
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BroadcastReceiver : onReceive");
			// Any received text message reloads the whole list from the database.
			updateAdapterByName();
		}
	};
	private Button mButton1;
	private EditText mEditText1;
	private List<IMessage> list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chat_headers, container, false);
		mButton1 = (Button) v.findViewById(R.id.button1);
		mEditText1 = (EditText) v.findViewById(R.id.editText1);
		mEditText1.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// Every edit runs a full database query and replaces the adapter.
			@Override public void afterTextChanged(Editable s) { updateAdapterByName(); }
		});
		mEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { updateAdapterByName(); return false; }
		});
		mButton1.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { updateAdapterByName(); }
		});
		return v;
	}
	
	@Override public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), WriteMessageActivity.class);
		// Reads from the list built by the last update, which is the same list the adapter shows,
		// so the positions match.
		Object item = list.get(position);
		// mode 2 is a radio chat, 3 a group chat, 1 a dispatcher chat
		if (item instanceof RadioMessage) {
			RadioMessage message = (RadioMessage)item;
			intent.putExtra(WriteMessageActivity.EXTRA_MODE, 2);
			// For a message the device sent, the conversation partner is the recipient; otherwise
			// it is the sender.
			if (message.getFromId() == -2147483648L) {
				intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, message.getToId());
			} else {
				intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, message.getFromId());
			}			
		} else if (item instanceof GroupMessage) {
			GroupMessage message = (GroupMessage)item;
			intent.putExtra(WriteMessageActivity.EXTRA_MODE, 3);
			intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, message.getGroupId());
		} else if (item instanceof DispatcherMessage) {
			DispatcherMessage message = (DispatcherMessage)item;
			intent.putExtra(WriteMessageActivity.EXTRA_MODE, 1);
			intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, message.getDispatcherId());
		} 
        getActivity().startActivity(intent);
	}
	
	@Override public void onResume() {
        super.onResume();
        // Reloaded on each resume so that messages which arrived while the screen was paused are
        // shown.
        updateAdapterByName();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override public void onPause() {
		super.onPause();
	    getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	    
	private void updateAdapterByName() {
        List<RadioMessage> radioMessages;
        List<GroupMessage> groupMessages;
        List<DispatcherMessage> dispatcherMessages;
        // An empty search box shows all conversation headers; otherwise all three kinds are
        // filtered by the text.
        if (mEditText1.getText().length() > 0) {
            String search = mEditText1.getText().toString();
            // The marker id for the device's own messages is passed so its sent messages group
            // with the right radio.
            radioMessages = DatabaseHelper.get(getActivity()).getRadioMessageHeadersWithSearchContent(search, -2147483648L);
            groupMessages = DatabaseHelper.get(getActivity()).getGroupMessageHeadersWithSearchContent(search);
            dispatcherMessages = DatabaseHelper.get(getActivity()).getDispatcherMessageHeadersWithSearchContent(search);
        }
        else {
            radioMessages = DatabaseHelper.get(getActivity()).getRadioMessageHeaders(-2147483648L);
            groupMessages = DatabaseHelper.get(getActivity()).getGroupMessageHeaders();
            dispatcherMessages = DatabaseHelper.get(getActivity()).getDispatcherMessageHeaders();
        }
        list = new ArrayList<>(radioMessages.size() + groupMessages.size() + dispatcherMessages.size());
        list.addAll(radioMessages);
        list.addAll(groupMessages);
        list.addAll(dispatcherMessages);
        // Messages of the three types are merged and sorted together by date.
        Collections.sort(list, this);
		// A new adapter is made on each update, which makes the list scroll back to the top.
		ChatHeadersAdapter adapter = new ChatHeadersAdapter((TrboActivity)getActivity(), list);
	    setListAdapter(adapter);
	}

    /**
     * The operands are reversed so the newest date comes first; a null date would throw here.
     */
    @Override public int compare(IMessage lhs, IMessage rhs) { return rhs.getDate().compareTo(lhs.getDate()); }

}
