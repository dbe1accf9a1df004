/*
 * Lets the user choose who a new message goes to. It shows the subscriber picker, and a chosen
 * radio, group or dispatcher opens the chat for that recipient through WriteMessageActivity.start.
 * The picker then closes itself, so it is no longer on the back stack.
 */
package com.ralsaren.android.chat;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;

public class NewMessageActivity extends TrboActivity implements SubscriberSelectFragment.Callbacks {
	private SubscriberSelectFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragment = new SubscriberSelectFragment();

		Bundle bundle = new Bundle();
		// The picker's buttons are switched off through its arguments, which have to be set before
		// the fragment is attached.
		bundle.putBoolean(SubscriberSelectFragment.EXTRA_SHOW_BUTTONS, false);
		mFragment.setArguments(bundle);

		// Replacing into android.R.id.content shows the fragment without a layout of its own.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The up arrow simply closes the picker.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onRadioSelected(Radio person) {
		// A null selection is ignored and the picker stays open.
		if (person != null) {
			WriteMessageActivity.start(this, WriteMessageActivity.MODE_RADIO, person.getId());
			this.finish();
		}
	}

	@Override
	public void onGroupSelected(Group group) {
		if (group != null) {
			// Groups are passed by their group id, not a row id, because the chat looks them up by
			// group id.
			WriteMessageActivity.start(this, WriteMessageActivity.MODE_GROUP, group.getGroupId());
			this.finish();
		}
	}

	@Override
	public void onDispatcherSelected(Dispatcher dispatcher) {
		if (dispatcher != null) {
			WriteMessageActivity.start(this, WriteMessageActivity.MODE_DISPATCHER, dispatcher.getId());
			this.finish();
		}
	}

}
