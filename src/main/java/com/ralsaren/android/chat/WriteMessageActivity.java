package com.ralsaren.android.chat;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsaren.Preferences;
import com.ralsaren.SipService;
import com.ralsaren.android.NotificationUpdaterReceiver;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.view.Sectionizer;
import com.ralsaren.android.view.SimpleSectionAdapter;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.DispatcherMessage;
import com.ralsaren.database.Group;
import com.ralsaren.database.GroupMessage;
import com.ralsaren.database.Radio;
import com.ralsaren.database.RadioMessage;
import com.ralsaren.database.util.DatabaseHelper;
import com.ralsaren.database.util.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Chat screen for one recipient, chosen by mode plus id, either from the launching intent or from
 * saved state.
 */
public class WriteMessageActivity extends TrboActivity {
	public static final String EXTRA_RECEPIENT_ID = WriteMessageActivity.class.getCanonicalName() + ".EXTRA_RECEPIENT_ID";
	public static final String EXTRA_MODE = WriteMessageActivity.class.getCanonicalName() + ".EXTRA_MODE";
	private static final int MODE_DEFAULT = 0;
	public static final int MODE_DISPATCHER = 1;
	public static final int MODE_RADIO = 2;
	public static final int MODE_GROUP = 3;
	private static final long RECEPIENT_ID_DEFAULT = 0;
	/**
	 * Shared by all sectionizers, so messages are grouped under one header per calendar day, e.g.
	 * "5 March 2014".
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
	private long mRecepientId;
	private int mMode;

	@Override
	protected void onResume() {
		super.onResume();
		if (Preferences.isKeepScreenOn(this)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_message);
		if (savedInstanceState == null) {
			mRecepientId = getIntent().getLongExtra(EXTRA_RECEPIENT_ID, RECEPIENT_ID_DEFAULT);
			mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_DEFAULT);
			// A missing mode means the launching intent did not say which kind of recipient to
			// open, so start-up stops here.
			if (mMode == MODE_DEFAULT) {
				throw new IllegalStateException();
			}
		} else {
			mRecepientId = savedInstanceState.getLong(EXTRA_RECEPIENT_ID, RECEPIENT_ID_DEFAULT);
			mMode = savedInstanceState.getInt(EXTRA_MODE, MODE_DEFAULT);
			if (mMode == MODE_DEFAULT) {
				throw new IllegalArgumentException();
			}
		}

		// On recreation the fragment manager restores the existing fragment, so a second one is
		// only added on first creation.
		if (savedInstanceState == null) {
			Fragment placeholder = new PlaceholderFragment();
			Bundle extraBundle = new Bundle();
			extraBundle.putLong(PlaceholderFragment.EXTRA_RECEPIENT_ID, mRecepientId);
			// The fragment reads its mode under this activity's key, while the id uses the
			// fragment's own key.
			extraBundle.putInt(EXTRA_MODE, mMode);
			placeholder.setArguments(extraBundle);
			getFragmentManager().beginTransaction().add(R.id.container, placeholder).commit();
		}

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			if (mMode == MODE_GROUP) {
				// The lookup result is used without a null check, unlike in the fragment, so an
				// unknown id fails here.
				Group group = DatabaseHelper.get(this).getGroupByGroupId(mRecepientId);
				setTitle(group.getName());

				if (Build.VERSION.SDK_INT > 14) {
					getActionBar().setIcon(
							new BitmapDrawable(getResources(), TrboApplication.getImageCache(this).load(
									group,
									this,
									getResources().getDimensionPixelSize(R.dimen.person_icon_size))));
				}
			} else if (mMode == MODE_RADIO) {
				Radio radio = DatabaseHelper.get(this).getRadioById(mRecepientId);
				setTitle(radio.getDisplayName());

				if (Build.VERSION.SDK_INT > 14) {
					getActionBar().setIcon(
							new BitmapDrawable(getResources(), TrboApplication.getImageCache(this).load(
									radio,
									this,
									getResources().getDimensionPixelSize(R.dimen.person_icon_size))));
				}
			} else if (mMode == MODE_DISPATCHER) {
				Dispatcher dispatcher = DatabaseHelper.get(this).getDispatcherById(mRecepientId);
				setTitle(dispatcher.getDisplayName());

				if (Build.VERSION.SDK_INT > 14) {
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EXTRA_RECEPIENT_ID, mRecepientId);
		outState.putInt(EXTRA_MODE, mMode);
	}

	/**
	 * Shows and sends messages for one recipient, and reloads them when a registration or
	 * text-message broadcast arrives.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener {
		private final static long RECEPIENT_ID_DEFAULT = 0;
		public final static String EXTRA_RECEPIENT_ID = PlaceholderFragment.class.getCanonicalName() + ".EXTRA_RECEPIENT_ID";
		private RelativeLayout mRelativeLayout1;
		private TextView mTextView1;
		private ChatAdapter mAdapter;
		private ImageView mImageView1;
		private Button mButtonSend;
		private EditText mEditText1;
		private ListView mListView;
		private long mRecepientId;
		private int mMode;
		private Radio mPerson;
		private Group mGroup;
		private Dispatcher mDispatcher;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_write_message, container, false);
			mRelativeLayout1 = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);
			mTextView1 = (TextView) rootView.findViewById(R.id.textView1);
			mImageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
			mButtonSend = (Button) rootView.findViewById(R.id.button3);
			mEditText1 = (EditText) rootView.findViewById(R.id.editText1);
			mListView = (ListView) rootView.findViewById(R.id.listView1);

			// This header block stays hidden; the recipient is shown in the action bar instead.
			mRelativeLayout1.setVisibility(View.GONE);

			if (savedInstanceState == null) {
				mRecepientId = getArguments().getLong(EXTRA_RECEPIENT_ID, RECEPIENT_ID_DEFAULT);
				mMode = getArguments().getInt(EXTRA_MODE, MODE_DEFAULT);
			} else {
				mRecepientId = savedInstanceState.getLong(EXTRA_RECEPIENT_ID, RECEPIENT_ID_DEFAULT);
				mMode = savedInstanceState.getInt(EXTRA_MODE, MODE_DEFAULT);
			}

			mButtonSend.setOnClickListener(this);
			// update() must run after mode and id are read, because it uses them to choose which
			// query to run.
			update();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ralsaren.action.ACTION_GOT_REGISTER_CHANGED");
			intentFilter.addAction("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE");
			// Registered in onCreateView but unregistered only in onDestroy, so a recreated view
			// without destroy would register twice.
			getActivity().registerReceiver(receiver, intentFilter);

			return rootView;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong(EXTRA_RECEPIENT_ID, mRecepientId);
			outState.putInt(EXTRA_MODE, mMode);
		}

		@Override
		public void onClick(View v) {
			String messageText = mEditText1.getText().toString();
			// An empty input sends nothing and leaves the keyboard open.
			if (!TextUtils.isEmpty(messageText)) {
				IMessage message = null;
				if (mMode == MODE_GROUP) {
					// Integer.MIN_VALUE fills a field the local outgoing record has no real value
					// for; the trailing true marks the message as read.
					message = new GroupMessage(null, mGroup.getGroupId(), Integer.MIN_VALUE, 1,
							messageText,
							Calendar.getInstance().getTime(),
							true);
					DatabaseHelper.get(getActivity()).insert((GroupMessage) message);
					// For groups the message is stored before sending, while radio and dispatcher
					// messages are sent before storing.
					SipService.sendMessage(getActivity(), mGroup, "", messageText);
				} else if (mMode == MODE_RADIO) {
					message = new RadioMessage(null, Integer.MIN_VALUE, mPerson.getId(), messageText, Calendar.getInstance().getTime(),
							true);
					SipService.sendMessage(getActivity(), mPerson, "", messageText);
					DatabaseHelper.get(getActivity()).insert((RadioMessage) message);
				} else if (mMode == MODE_DISPATCHER) {
					message = new DispatcherMessage(null, mDispatcher.getId(), false, messageText, Calendar.getInstance().getTime(),
							true);
					SipService.sendMessage(getActivity(), mDispatcher, "", messageText);
					DatabaseHelper.get(getActivity()).insert((DispatcherMessage) message);
				} else {
					throw new IllegalStateException();
				}
				// The adapter is updated directly, so the new message shows without a reload; the
				// section wrapper must be notified to redraw headers.
				mAdapter.add(message);
				((SimpleSectionAdapter) mListView.getAdapter()).notifyDataSetChanged();
				mEditText1.setText("");

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden after each successful send.
				imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), 0);
			}
		}

		/**
		 * Rebuilds the list from the database and marks every unread message for this recipient as
		 * read, then refreshes notifications.
		 */
		private void update() {
			DatabaseHelper dbHelper = DatabaseHelper.get(getActivity());
			if (mMode == MODE_GROUP) {
				mGroup = dbHelper.getGroupByGroupId(mRecepientId);
				// A recipient removed from the database closes the screen instead of showing an
				// empty chat.
				if (mGroup == null) {
					getActivity().finish();
					return;
				}
				mTextView1.setText(mGroup.getName());
				TrboApplication.getImageCache(getActivity()).loadTo(mGroup, mImageView1,
						getResources().getDimensionPixelSize(R.dimen.person_icon_size));

				List<GroupMessage> messages = dbHelper.getGroupMessagesByGroup(mGroup);
				for (GroupMessage m : messages) {
					if (m.getRead() == false) {
						m.setRead(true);
						dbHelper.update(m);
					}
				}

				// Copied into an ArrayList for the adapter, so new messages are added to the copy
				// rather than to the list the query returned.
				ArrayList<GroupMessage> objs = new ArrayList(messages);
				mAdapter = new ChatAdapter(((TrboActivity) getActivity()), objs, dbHelper);

				Sectionizer<GroupMessage> sectionizer = new Sectionizer<GroupMessage>() {
					@Override
					public String getSectionTitleForItem(GroupMessage instance) {
						return DATE_TIME_FORMAT.format(instance.getDate());
					}
				};

				mListView.setAdapter(new SimpleSectionAdapter(getActivity(), mAdapter, R.layout.row_chat_group, R.id.textView1,
						sectionizer));
			} else if (mMode == MODE_RADIO) {
				mPerson = dbHelper.getRadioById(mRecepientId);
				if (mPerson == null) {
					getActivity().finish();
					return;
				}
				mTextView1.setText(mPerson.getDisplayName());
				TrboApplication.getImageCache(getActivity()).loadTo(mPerson, mImageView1,
						getResources().getDimensionPixelSize(R.dimen.person_icon_size));

				List<RadioMessage> messages = dbHelper.getRadioMessagesByRadio(mPerson);
				for (RadioMessage m : messages) {
					if (m.getRead() == false) {
						m.setRead(true);
						dbHelper.update(m);
					}
				}

				ArrayList<RadioMessage> objs = new ArrayList(messages);
				mAdapter = new ChatAdapter(((TrboActivity) getActivity()), objs, dbHelper);

				Sectionizer<RadioMessage> sectionizer = new Sectionizer<RadioMessage>() {
					@Override
					public String getSectionTitleForItem(RadioMessage instance) {
						return DATE_TIME_FORMAT.format(instance.getDate());
					}
				};

				mListView.setAdapter(new SimpleSectionAdapter(getActivity(), mAdapter, R.layout.row_chat_group, R.id.textView1,
						sectionizer));
			} else if (mMode == MODE_DISPATCHER) {
				mDispatcher = dbHelper.getDispatcherById(mRecepientId);
				if (mDispatcher == null) {
					getActivity().finish();
					return;
				}
				mTextView1.setText(mDispatcher.getDisplayName());

				List<DispatcherMessage> messages = dbHelper.getDispatcherMessagesByDispatcher(mDispatcher);
				for (DispatcherMessage m : messages) {
					if (m.getRead() == false) {
						m.setRead(true);
						dbHelper.update(m);
					}
				}

				ArrayList<DispatcherMessage> objs = new ArrayList(messages);
				mAdapter = new ChatAdapter(((TrboActivity) getActivity()), objs, dbHelper);

				Sectionizer<DispatcherMessage> sectionizer = new Sectionizer<DispatcherMessage>() {
					@Override
					public String getSectionTitleForItem(DispatcherMessage instance) {
						return DATE_TIME_FORMAT.format(instance.getDate());
					}
				};

				mListView.setAdapter(new SimpleSectionAdapter(getActivity(), mAdapter, R.layout.row_chat_group, R.id.textView1,
						sectionizer));
			}
			// Runs after messages were marked read, so notification counts drop for this chat.
			NotificationUpdaterReceiver.updateMessages(getActivity(), false);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			getActivity().unregisterReceiver(receiver);
		}

		private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any matching broadcast reloads the whole list and plays the default notification
				// sound, even for messages from other recipients.
				update();
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
}
