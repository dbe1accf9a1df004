/*
 * Shows one row per conversation, sorted newest first. It reloads from the database on resume, on
 * each new text-message broadcast and whenever the search text changes. The list field and the
 * adapter are rebuilt together in updateAdapterByName, so a clicked position indexes the same
 * order the user sees. A click opens WriteMessageActivity with a mode chosen from the
 * conversation's type.
 */
package com.ralsaren.android.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ns.android.logger.Log;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the latest message of each conversation, newest first, filtered by the search view, and
 * opens the chosen conversation.
 */
public class ChatFragment extends ListFragment implements Comparator<TextMessage>, SearchView.OnQueryTextListener,
		SearchView.OnCloseListener {
	
	private static final String TAG = ChatFragment.class.getCanonicalName();
	/**
	 * Reloads the headers on each incoming text-message broadcast while the fragment is resumed.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BroadcastReceiver : onReceive");
			updateAdapterByName();
		}
	};
	/**
	 * The current search text; it is null until a query is typed and again after the search view
	 * closes.
	 */
	private String mSearchText;
	/**
	 * The sorted list the current adapter shows; clicks read it by position.
	 */
	private List<TextMessage> list;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_headers, container, false);
	}
	@Override public void onListItemClick(ListView l, View v, int position, long id) {
		TextMessage item = list.get(position);
		// mode 2 is a radio chat, 3 a group chat, 1 a dispatcher chat
		WriteMessageActivity.start(getActivity(), item.getDialogType() == Subscriber.TYPE_RADIO ? 2
				: item.getDialogType() == Subscriber.TYPE_GROUP ? 3 : 1, item.getDialogId());
	}
	
	@Override public void onResume() {
        super.onResume();
        // Reloading before registering picks up messages that arrived while paused, and the
        // receiver covers later ones.
        updateAdapterByName();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override public void onPause() {
		super.onPause();
	    // Pairs with the registration in onResume, so a paused fragment stops reloading.
	    getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	    
	private void updateAdapterByName() {
		// An empty search shows all conversation headers; otherwise they are filtered by the text.
		list = new ArrayList<>(DatabaseHelper.get(getActivity()).getTextMessageHeaders(mSearchText));
		// The database result is first copied into an ArrayList, so it can be sorted in place; the
		// fragment itself is the comparator.
		Collections.sort(list, this);
		// A new adapter is made on every reload, which keeps it in step with the list field.
		ChatHeadersAdapter adapter = new ChatHeadersAdapter(getActivity(), list);
	    setListAdapter(adapter);
	}

	/**
	 * Submitting a query is handled the same way as typing it.
	 */
	@Override public boolean onQueryTextSubmit(String query) { return onQueryTextChange(query); }

	@Override public boolean onQueryTextChange(String newText) {
		mSearchText = newText;
		updateAdapterByName();
		return true;
	}

	/**
	 * Closing clears the filter by passing null, so all headers show again; returning true tells
	 * SearchView that the close has been handled.
	 */
	@Override public boolean onClose() { return onQueryTextChange(null); }

    /**
     * The arguments are swapped to sort newest first. For messages dated 10:00 and 11:00,
     * compare(10:00, 11:00) calls 11:00.compareTo(10:00), which is positive, so 10:00 goes after
     * 11:00.
     */
    @Override public int compare(TextMessage lhs, TextMessage rhs) { return rhs.getDate().compareTo(lhs.getDate()); }

}
