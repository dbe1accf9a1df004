package com.ralsaren.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaren.Log;
import com.ralsaren.Preferences;
import com.ralsaren.SipService;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.radio.DispatcherAdapter;
import com.ralsaren.android.radio.GroupAdapter;
import com.ralsaren.android.radio.RadioAdapter;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.Group;
import com.ralsaren.database.Radio;
import com.ralsaren.database.util.DatabaseHelper;

import java.util.List;

public class SubscriberSelectFragment extends Fragment implements RadioAdapter.Parent, GroupAdapter.Parent, DispatcherAdapter.Parent {

	private static final String TAG = SubscriberSelectFragment.class.getCanonicalName();
	
	public static final String EXTRA_SHOW_BUTTONS = String.valueOf(SubscriberSelectFragment.class) + ".EXTRA_SHOW_BUTTONS";
	
	private List<Radio> mPersons;
	private List<Group> mGroups;
	private List<Dispatcher> mDispatchers;

	private RadioAdapter mRadioAdapter;
	private int mEnabledPersonIndex;
	private boolean[] mTonePersons;
	
	private GroupAdapter mGroupAdapter;
	private int mEnabledGroupIndex;
	private Group mMutedGroup;
	
	private DispatcherAdapter mDispatcherAdapter;
	private boolean[] mMutedDispatchers;
	private int mEnabledDispatchersIndex;
	
	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mTextView3;
	private ListView mListView1;
	private FrameLayout mFrameLayoutSearch;
	private Button mButtonSearch;
	private EditText mEditTextSearch;
	private boolean mShowButtons = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered in onCreate and unregistered in onDestroy, so broadcasts may
		// arrive while no view exists; the register-changed receiver touches view fields without a
		// check.
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("com.ralsaren.action.ACTION_GOT_REGISTER_CHANGED");
		getActivity().registerReceiver(mRegisterChangedReceiver, ifilter);

		IntentFilter ifilter2 = new IntentFilter();
		ifilter2.addAction("com.ralsaren.action.ACTION_SUBSCRIPTION_ESTABLISHED");
		ifilter2.addAction("com.ralsaren.action.ACTION_SUBSCRIPTION_ENDED");
		ifilter2.addAction("com.ralsaren.action.ACTION_SUBSCRIPTION_ERROR");
		ifilter2.addAction("com.ralsaren.action.ACTION_SUBSCRIPTION_PTT_ON");		
		ifilter2.addAction("com.ralsaren.action.ACTION_SUBSCRIPTION_PTT_OFF");
		getActivity().registerReceiver(mSubscriptionStatusReceiver, ifilter2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mRegisterChangedReceiver);
		getActivity().unregisterReceiver(mSubscriptionStatusReceiver);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// mCallbacks stays null when the host activity does not implement Callbacks, and every use
		// checks for that.
		if (getActivity() instanceof Callbacks) {
			mCallbacks = (Callbacks) getActivity();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Fragment arguments take priority over saved state; if neither is present, mShowButtons
		// keeps its default of true.
		if (getArguments() != null) {
			mShowButtons = getArguments().getBoolean(EXTRA_SHOW_BUTTONS);
		} else if (savedInstanceState != null) {
			mShowButtons = savedInstanceState.getBoolean(EXTRA_SHOW_BUTTONS);
		}
		
		// All three lists are reloaded from the database every time the view is created, and the
		// selection indices start at -1, meaning nothing is selected.
		mPersons = DatabaseHelper.get(getActivity()).getAllRadios();
		mTonePersons = new boolean[mPersons.size()];
		mRadioAdapter = new RadioAdapter(getActivity(), mPersons, this, TrboApplication.getImageCache(getActivity()), mShowButtons);
		mEnabledPersonIndex = -1;
		
		mGroups = DatabaseHelper.get(getActivity()).getAllGroups();
		// Resubscribes to the group saved in Preferences when no muted group is known yet, so the
		// subscription is restored after the view is recreated.
		if (mMutedGroup == null) {
			Group subscribedGroup = Preferences.getSubscribedGroup(getActivity());
			if (subscribedGroup != null) {
				subscribeGroup(subscribedGroup);
			}
		}
		mGroupAdapter = new GroupAdapter(getActivity(), mGroups, this, TrboApplication.getImageCache(getActivity()), mShowButtons);
		mEnabledGroupIndex = -1;
		
		mDispatchers = DatabaseHelper.get(getActivity()).getAllDispatchers();
		mMutedDispatchers = new boolean[mDispatchers.size()];
		mDispatcherAdapter = new DispatcherAdapter(getActivity(), mDispatchers, this, TrboApplication.getImageCache(getActivity()), mShowButtons);
		mEnabledDispatchersIndex = -1;
		
		View mRootView = inflater.inflate(R.layout.fragment_subscriber_select, container, false);

		mTextView1 = (TextView) mRootView.findViewById(R.id.textView1);
		mTextView2 = (TextView) mRootView.findViewById(R.id.textView2);
		mTextView3 = (TextView) mRootView.findViewById(R.id.textView3);
		mListView1 = (ListView) mRootView.findViewById(R.id.listView1);
		mButtonSearch = (Button) mRootView.findViewById(R.id.button3);
		mEditTextSearch = (EditText) mRootView.findViewById(R.id.editText1);
		mFrameLayoutSearch = (FrameLayout) mRootView.findViewById(R.id.frameLayout1);
		
		mTextView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tab only reacts when it is not already selected, so tapping the active tab
				// does nothing.
				if (!mTextView1.isSelected()) {
					// The search box is shown only on the radio tab.
					mFrameLayoutSearch.setVisibility(View.GONE);
					mListView1.setAdapter(mGroupAdapter);
					mTextView1.setSelected(true);
					mTextView2.setSelected(false);
					mTextView3.setSelected(false);
					if (mCallbacks != null && mEnabledGroupIndex != -1) {
					}
				}
			}
		});

		mTextView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!mTextView2.isSelected()) {
					mFrameLayoutSearch.setVisibility(View.VISIBLE);				
					mListView1.setAdapter(mRadioAdapter);
					mTextView1.setSelected(false);
					mTextView2.setSelected(true);
					mTextView3.setSelected(false);
					if (mCallbacks != null && mEnabledPersonIndex != -1) {					
					}
				}
			}
		});
		
		mTextView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!mTextView3.isSelected()) {
					mFrameLayoutSearch.setVisibility(View.GONE);				
					mListView1.setAdapter(mDispatcherAdapter);
					mTextView1.setSelected(false);
					mTextView2.setSelected(false);
					mTextView3.setSelected(true);
					if (mCallbacks != null && mEnabledDispatchersIndex != -1) {					
					}
				}
			}
		});

		mEditTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				performRadioSearch();
			}
		});

		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener () {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	performRadioSearch();
				return false;
			}
		});
		
		mButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performRadioSearch();
            }
		});
		
		// The group tab starts selected to match the group adapter set below.
		mTextView1.setSelected(true);
		mTextView2.setSelected(false);		

		mFrameLayoutSearch.setVisibility(View.GONE);		

		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mTextView1.isSelected()) {
					// Tapping the selected row again toggles it off and reports null; any other
					// row becomes the selection.
					if (mEnabledGroupIndex == position) {
						mEnabledGroupIndex = -1;
						if (mCallbacks != null) {
							mCallbacks.onGroupSelected(null);
						}
					} else {
						mEnabledGroupIndex = position;
						if (mCallbacks != null) {
							mCallbacks.onGroupSelected(mGroupAdapter.getItem(position));
						}				
					}
					mGroupAdapter.notifyDataSetChanged();
				} else if (mTextView2.isSelected()) {
					// Tapping the selected radio again clears the selection, but reports it
					// through onGroupSelected(null), not onRadioSelected.
					if (mEnabledPersonIndex != -1 && mEnabledPersonIndex == position) {
						mEnabledPersonIndex = -1;
						if (mCallbacks != null) {
							mCallbacks.onGroupSelected(null);
						}
					} else {
						mEnabledPersonIndex = position;
						if (mCallbacks != null) {
							mCallbacks.onRadioSelected(mRadioAdapter.getItem(position));
						}				
					}
					mRadioAdapter.notifyDataSetChanged();
				} else if (mTextView3.isSelected()) {
					if (mEnabledDispatchersIndex != -1 && mEnabledDispatchersIndex == position) {
						mEnabledDispatchersIndex = -1;
						if (mCallbacks != null) {
							mCallbacks.onDispatcherSelected(null);
						}
					} else {
						mEnabledDispatchersIndex = position;
						if (mCallbacks != null) {
							mCallbacks.onDispatcherSelected(mDispatcherAdapter.getItem(position));
						}				
					}
					mDispatcherAdapter.notifyDataSetChanged();
				}
			}
		});		
		
		mListView1.setAdapter(mGroupAdapter);
		
		return mRootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_SHOW_BUTTONS, mShowButtons);
	}	

	public void performRadioSearch() {
		if(mTextView2.isSelected()) {
			// A search replaces mPersons with the filtered result but keeps mTonePersons at the
			// old size, so tone flags are indexed against a different list until the next full
			// reload.
			mPersons = DatabaseHelper.get(getActivity()).getRadiosByName(mEditTextSearch.getText().toString());
			// The search adapter always shows buttons, regardless of mShowButtons.
			mRadioAdapter = new RadioAdapter(getActivity(), mPersons, this, TrboApplication.getImageCache(getActivity()), true);
			mEnabledPersonIndex = -1;
			mListView1.setAdapter(mRadioAdapter);
		
			// The search button is disabled after any search run while the radio tab is active,
			// including runs triggered by typing or the editor action.
			mButtonSearch.setEnabled(false);
		}
	}
	
	@Override
	public int getEnabledPosition() {
		return -1;
	}
	
	@Override
	public boolean isPersonToned(int position) {
		// position must be within the current radio list size; the array is sized when the list
		// loads.
		return mTonePersons[position];
	}

	@Override
	public void setPersonToned(int position, boolean toned) {
		mTonePersons[position] = toned;
	}

	@Override
	public void onWriteMessageClick(Radio person) {
		Intent intent = new Intent(getActivity(), WriteMessageActivity.class);
		
		intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, person.getId());
		// Mode values used here are 1 for dispatchers, 2 for radios and 3 for groups.
		intent.putExtra(WriteMessageActivity.EXTRA_MODE, 2);
		
		startActivity(intent);
	}
	
	/*
	 * Group actions
	 */

	@Override
	public int getEnabledGroupPosition() {
		return -1;
	}
	
	@Override
	public Group getMutedGroup() {
		return mMutedGroup;
	}
	
	/**
	 * Tapping the currently muted group clears it and unsubscribes; any other group first
	 * unsubscribes and then subscribes to the new one, so at most one subscription is active.
	 */
	@Override
	public void setMutedGroup(Group group) {
		// Assumes group is non-null whenever mMutedGroup is set.
		if (mMutedGroup != null && mMutedGroup.getId() == group.getId()) {
			mMutedGroup = null;
			SipService.unsubscribe(getActivity());
		} else {
			SipService.unsubscribe(getActivity());
			subscribeGroup(group);
		}
	}

	private void subscribeGroup(Group group) {
		// mMutedGroup is cleared here and set again only when a subscription status broadcast
		// arrives and reads the subscribed group back from Preferences.
		mMutedGroup = null;
		SipService.subscribe(getActivity(), group);		
	}
	
	@Override
	public void onWriteMessageClick(Group group) {
		Intent intent = new Intent(getActivity(), WriteMessageActivity.class);
		
		// Groups are addressed by group id, while radios and dispatchers use getId().
		intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, group.getGroupId());
		intent.putExtra(WriteMessageActivity.EXTRA_MODE, 3);
		
		startActivity(intent);
	}

	/*
	 * Dispatchers
	 */

	@Override
	public int getEnabledDispatcherPosition() {
		return -1;
	}

	@Override
	public boolean isDispatcherMuted(int position) {
		// position must be within the dispatcher list size set at the last load.
		return mMutedDispatchers[position];
	}

	@Override
	public void setDispatcherMuted(int position, boolean muted) {
		mMutedDispatchers[position] = muted;
	}
	
	@Override
	public void onWriteMessageClick(Dispatcher dispatcher) {
		Intent intent = new Intent(getActivity(), WriteMessageActivity.class);
		
		intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, dispatcher.getId());
		intent.putExtra(WriteMessageActivity.EXTRA_MODE, 1);
		
		startActivity(intent);
	}

	@Override
	public void onRadioAlertClick(Radio radio) {
		SipService.sendCallAlert(getActivity(), radio);
	}
	
	@Override
	public void onDispatcherAlertClick(Dispatcher dispatcher) {
		SipService.sendCallAlert(getActivity(), dispatcher);
	}
	
	/*
	 * ImageCache
	 */
	
	@Override
	public ImageCache getImageCache() {
		return TrboApplication.getImageCache(getActivity());
	}
	
	/*
	 * Reloads all lists and keeps the current selection and scroll position
	 */
	
	private BroadcastReceiver mRegisterChangedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "RegisterChangedReceiver : onReceive");
			
			Radio selectedPerson = null;
			if (mEnabledPersonIndex != -1) {
				selectedPerson = mPersons.get(mEnabledPersonIndex);		
			}
			Group selectedGroup = null;
			if (mEnabledGroupIndex != -1) {
				selectedGroup = mGroups.get(mEnabledGroupIndex);
			}
			
			// Selections are remembered as objects before the lists are rebuilt, then matched
			// again by id, because the old index may point at a different row once the list
			// changes; if the selected radio is gone the index stays -1.
			mPersons = DatabaseHelper.get(context).getAllRadios();
			// Tone flags are indexed by list position, so they are recreated at the new size and
			// all reset to false on every reload.
			mTonePersons = new boolean[mPersons.size()];
			mRadioAdapter = new RadioAdapter(getActivity(), mPersons, SubscriberSelectFragment.this, 
					TrboApplication.getImageCache(getActivity()), mShowButtons);
			mEnabledPersonIndex = -1;
			if (selectedPerson != null) {
				for (int i=0; i<mPersons.size(); i++) {
					if (selectedPerson.getId() == mPersons.get(i).getId()) {
						mEnabledPersonIndex = i;
					}
				}
			}
			
			mGroups = DatabaseHelper.get(context).getAllGroups();
			if (mMutedGroup == null) {
				Group subscribedGroup = Preferences.getSubscribedGroup(getActivity());
				if (subscribedGroup != null) {
					subscribeGroup(subscribedGroup);
				}
			}
			mGroupAdapter = new GroupAdapter(getActivity(), mGroups, SubscriberSelectFragment.this, 
					TrboApplication.getImageCache(getActivity()), mShowButtons);
			mEnabledGroupIndex = -1;
			if (selectedGroup != null) {
				// Groups are matched by group id rather than by the row id used for radios; a
				// later match overwrites an earlier one, so with duplicates the last row wins.
				for (int i=0; i<mGroups.size(); i++) {
					if (selectedGroup.getGroupId() == mGroups.get(i).getGroupId()) {
						mEnabledGroupIndex = i;
					}
				}
			}
			
			mDispatchers = DatabaseHelper.get(getActivity()).getAllDispatchers();
			mMutedDispatchers = new boolean[mDispatchers.size()];
			mDispatcherAdapter = new DispatcherAdapter(getActivity(), mDispatchers, SubscriberSelectFragment.this, 
					TrboApplication.getImageCache(getActivity()), mShowButtons);
			// Dispatcher selection is not carried over a reload and always resets to -1, unlike
			// radios and groups.
			mEnabledDispatchersIndex = -1;
			
			// The list's scroll state is captured before the adapter is swapped and restored
			// after, so a reload keeps the scroll position; setting the adapter alone would jump
			// back to the top.
			Parcelable state = mListView1.onSaveInstanceState();

			if (mTextView1.isSelected()) mListView1.setAdapter(mGroupAdapter);
			if (mTextView2.isSelected()) mListView1.setAdapter(mRadioAdapter);
			if (mTextView3.isSelected()) mListView1.setAdapter(mDispatcherAdapter);

			mListView1.onRestoreInstanceState(state);
		}
	};
	
	/*
	 * Subscription stuff
	 */
	
	private BroadcastReceiver mSubscriptionStatusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "SubscriptionStatusReceiver : onReceive : " + intent.getAction());
			
			// Skipped when the fragment is detached, since Preferences needs a Context from the
			// activity.
			if (getActivity() != null) {
				mMutedGroup = Preferences.getSubscribedGroup(getActivity());
				mGroupAdapter.notifyDataSetChanged();
			}			
		}
	};
	
	/*
	 * Activity callbacks
	 */
	
	private Callbacks mCallbacks;
	
	public static interface Callbacks {
		public void onGroupSelected(Group data);	
		public void onRadioSelected(Radio data);
		public void onDispatcherSelected(Dispatcher data);
	}
	
	/**
	 * Returns a selection only while its tab is active; otherwise null even if an index is kept.
	 */
	public Group getSelectedGroup() {
		if (mEnabledGroupIndex != -1 && mTextView1.isSelected()) {
			return mGroupAdapter.getItem(mEnabledGroupIndex);
		} else
			return null;
	}	

	public Radio getSelectedRadio() {
		if (mEnabledPersonIndex != -1 && mTextView2.isSelected()) {
			return mRadioAdapter.getItem(mEnabledPersonIndex);
		} else
			return null;
	}
	
	public Dispatcher getSelectedDispatcher() {
		if (mEnabledDispatchersIndex != -1 && mTextView3.isSelected()) {
		return mDispatcherAdapter.getItem(mEnabledDispatchersIndex);
		} else
			return null;
	}
	
	public void notifyHideGroupSystemChanged() {
		if (mGroupAdapter != null) {
			mGroupAdapter.notifyDataSetChanged();
		}
	}
}
