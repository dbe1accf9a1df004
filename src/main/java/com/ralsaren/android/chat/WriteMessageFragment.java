/*
 * Shows the conversation with one subscriber and sends typed text together with the attachments
 * the host activity collects. onCreateView takes the subscriber from the arguments or from saved
 * state, fills the list from the database through update() and registers a receiver. That receiver
 * reloads the list or only refreshes it, depending on the broadcast action. On protocol version 2
 * or higher, an attachment dialog sized to the soft keyboard's height is available. onClick and
 * onGlobalLayout share mShowDialogOnGlobalLayout: if the keyboard is hidden, a tap on attach opens
 * the keyboard first, and the dialog appears on the next layout that reveals the keyboard.
 * performMessageSend sends the text and the activity's attachment list, then empties both.
 */
package com.ralsaren.android.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.android.NotificationUpdaterReceiver;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboAlertDialog;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.chat.attachment.AttachmentButton;
import com.ralsaren.android.chat.attachment.AttachmentDialog;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.glide.TrboGlideModule;
import com.ralsaren.android.view.Sectionizer;
import com.ralsaren.android.view.SimpleSectionAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class WriteMessageFragment extends android.support.v4.app.Fragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener {


    /**
     * Key for the Subscriber parcelable. On first creation it must be in the arguments, because
     * updateEditTextVisibility dereferences the subscriber right away.
     */
    public static final String EXTRA_SUBSCRIBER = WriteMessageFragment.class.getCanonicalName() + ".EXTRA_SUBSCRIBER";
    /**
     * Saved-state key recording whether the attachment dialog was open when state was saved.
     */
    public static final String EXTRA_DIALOG_SHOWN = WriteMessageFragment.class.getCanonicalName() + ".EXTRA_DIALOG_SHOWN";
    @Bind(R.id.editText1)
    EditText mEditText1;
    @Bind(R.id.button3)
    ImageButton mButtonSend;
    @Bind(R.id.button4)
    AttachmentButton mButtonAttach;
    @Bind(R.id.listView1)
    ListView mListView;
    @Bind(R.id.relativeLayout1)
    RelativeLayout mRelativeLayout1;
    /**
     * The list last bound to the ListView. update() compares against it so it skips rebuilding
     * when the database returns the same messages.
     */
    private List<TextMessage> mMessages = new ArrayList<>();
    private BroadcastReceiver mBroadcastReceiver;
    private Subscriber mSubscriber;
    private InputMethodManager mInputMethodManager;
    private WriteMessageActivity mWriteMessageActivity;
    /**
     * A pending request to show the attachment dialog once the keyboard height can be measured. An
     * attach tap with the keyboard hidden sets it, as does saving state while the dialog is open,
     * and onGlobalLayout clears it.
     */
    private boolean mShowDialogOnGlobalLayout;
    /**
     * Created only for protocol version 2 or higher. The attach click listener and the layout
     * listener are registered only in that case, which is why onClick's attach branch and
     * onGlobalLayout use it without a null check.
     */
    private AttachmentDialog mAttachmentDialog;
    /**
     * Messages are grouped under a heading built from the full localized date of each message, so
     * all messages from one day share a single heading.
     */
    private Sectionizer<TextMessage> sectionizer = new Sectionizer<TextMessage>() {
        @Override
        public String getSectionTitleForItem(TextMessage instance) {
            return SimpleDateFormat.getDateInstance(DateFormat.FULL).format(instance.getDate());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be a WriteMessageActivity, since the attachment list and the application
        // object come from it.
        mWriteMessageActivity = (WriteMessageActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_write_message, container, false);
        ButterKnife.bind(this, view);

        int ralsaren_write_icon_size = getResources().getDimensionPixelSize(R.dimen.ralsaren_write_icon_size);
        TrboGlideModule.load("icons/ic_send_white_36px.svg", mButtonSend, ralsaren_write_icon_size);

        if (savedInstanceState == null) {
            mSubscriber = getArguments().getParcelable(EXTRA_SUBSCRIBER);
        } else {
            mSubscriber = savedInstanceState.getParcelable(EXTRA_SUBSCRIBER);
            mShowDialogOnGlobalLayout = savedInstanceState.getBoolean(EXTRA_DIALOG_SHOWN, false);
        }

        // Must run after mSubscriber is assigned, because it reads the subscriber to decide
        // whether the input bar is shown.
        updateEditTextVisibility();

        int protocolVersion;
        // If asking for the protocol version throws IllegalStateException, the code falls back to
        // version 1, which hides the attach button.
        try {
            protocolVersion = mWriteMessageActivity.getTrboApplication().getProtocolVersion();
        } catch (IllegalStateException ex) {
            LoggerFactory.getLogger(getClass()).debug("", ex);
            protocolVersion = 1;
        }
        if (protocolVersion >= 2) {
            mAttachmentDialog = new AttachmentDialog();

            // Both cancel and dismiss reset the button's opened look, whichever way the dialog
            // closes.
            mAttachmentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mButtonAttach.setOpened(false);
                }
            });
            mAttachmentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mButtonAttach.setOpened(false);
                }
            });

            mButtonAttach.setOnClickListener(this);
            // Layout changes of the content view reveal whether the soft keyboard is shown
            View content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            content.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            mButtonAttach.setVisibility(View.GONE);
        }

        mButtonSend.setOnClickListener(this);

        mEditText1.setOnClickListener(this);
        mEditText1.setOnEditorActionListener(this);

        // Loads the conversation and marks its messages as read before the view is returned.
        update();

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The receiver is registered at most once per fragment instance, even if the view is
        // created again. onDestroy unregisters it and resets the field.
        if (mBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE");
            intentFilter.addAction("com.ralsaren.action.ACTION_TEXT_DELIVERY_CHANGE");
            intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_GROUP");
            intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_RADIO");
            mBroadcastReceiver = new GotTextMessageBroadcastReceiver();
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Records whether the dialog is open before closing it, so that recreation can reopen it.
        // The state-loss variant is used because the fragment is in the middle of saving state.
        mShowDialogOnGlobalLayout = mAttachmentDialog != null && mAttachmentDialog.isShowing();
        if (mShowDialogOnGlobalLayout) {
            mAttachmentDialog.dismissAllowingStateLoss();
        }

        mInputMethodManager.hideSoftInputFromWindow(mEditText1.getWindowToken(), 0);

        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_SUBSCRIBER, mSubscriber);
        outState.putBoolean(EXTRA_DIALOG_SHOWN, mShowDialogOnGlobalLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A recreated screen keeps its attachments, so the badge shows their count again.
        updateCount();

        // After recreation with the flag set, this closes any restored dialog copy, forces the
        // keyboard visible and marks the button opened. The flag stays true, so onGlobalLayout
        // shows a freshly sized dialog once the keyboard appears.
        if (mShowDialogOnGlobalLayout) {
            mAttachmentDialog.dismissAllowingStateLoss();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mButtonAttach.setOpened(true);
        }
    }

    private void performMessageSend() {
        WriteMessageActivity activity = mWriteMessageActivity;
        // Newlines become spaces before trimming, so "  hi\nthere " is sent as "hi there" and
        // whitespace-only input counts as empty.
        String text = mEditText1.getText().toString().replace("\n", " ").trim();
        List<Attachment> fileList = activity.getAttachmentList();
        // Sends when there is text or at least one attachment. Otherwise nothing is sent and the
        // field is left untouched.
        if (!TextUtils.isEmpty(text) || !fileList.isEmpty()) {
            TrboService.sendMessage(activity, mSubscriber, null, text, fileList);
            // The message goes to the service either way; the user is only told when the
            // application is offline that delivery will happen later.
            if (!activity.getTrboApplication().isConnected()) {
                TrboAlertDialog.show(activity, R.string.the_message_will_be_delivered_later);
            }
            // Empties the activity's list in place, then updates the badge and the dialog's data
            // so they match the empty list.
            fileList.clear();
            updateCount();
            mEditText1.setText("");
            mInputMethodManager.hideSoftInputFromWindow(mEditText1.getWindowToken(), 0);
            if (mAttachmentDialog != null) {
                mAttachmentDialog.notifyDataSetChanged();
                if (mAttachmentDialog.isShowing()) {
                    mAttachmentDialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Only the keyboard's send action sends and is consumed. Any other action returns false
        // and keeps default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            performMessageSend();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonSend) {
            performMessageSend();
        } else if (v == mButtonAttach) {
            // A difference above 150 px is taken to mean the keyboard is showing; for example,
            // 1920 − 1000 − 72 = 848. In that case the dialog is toggled at that height. Otherwise
            // the keyboard is requested and showing the dialog is deferred to onGlobalLayout.
            int heightDiff = calculateKeyboardHeight();
            if (heightDiff > 150) {
                if (mAttachmentDialog.isShowing()) {
                    mAttachmentDialog.dismissAllowingStateLoss();
                } else {
                    mAttachmentDialog.setHeight(heightDiff);
                    mAttachmentDialog.showAllowingStateLoss(getFragmentManager(), AttachmentDialog.class.getCanonicalName());
                }
            } else {
                mInputMethodManager.showSoftInput(mEditText1, 0);
                mShowDialogOnGlobalLayout = true;
            }
        } else if (v == mEditText1 && mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
            mAttachmentDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onGlobalLayout() {
        int heightDiff = calculateKeyboardHeight();
        // Runs on every layout of the content view. The dialog is shown once, when a request is
        // pending and the keyboard is over 150 px, and clearing the flag keeps later layouts from
        // reopening it.
        if (mShowDialogOnGlobalLayout && !mAttachmentDialog.isShowing() && heightDiff > 150) {
            mAttachmentDialog.setHeight(heightDiff);
            mAttachmentDialog.showAllowingStateLoss(getFragmentManager(), AttachmentDialog.class.getCanonicalName());
            mShowDialogOnGlobalLayout = false;
            mButtonAttach.setOpened(true);
        }

    }

    private void update() {
        DatabaseHelper dbHelper = DatabaseHelper.get(getActivity());
        List<TextMessage> list = dbHelper.getTextMessageList(mSubscriber);
        // A null result leaves the list as it is. An equal list skips marking, rebinding and the
        // notification refresh.
        if (list != null && !list.equals(mMessages)) {
            for (TextMessage m : list) {
                // Each unread message is marked read and written back individually.
                if (!m.getRead()) {
                    m.setRead(true);
                    dbHelper.insertOrReplace(m);
                }
            }
            ChatAdapter adapter = new ChatAdapter(mWriteMessageActivity, list);
            mListView.setAdapter(new SimpleSectionAdapter(getActivity(), adapter, R.layout.row_chat_group, R.id.textView1, sectionizer));
            // When the conversation has rows, the keyboard starts hidden so the messages stay
            // visible.
            if (mListView.getAdapter().getCount() > 0) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            NotificationUpdaterReceiver.updateMessages(getActivity(), false);
            // Storing the bound list lets the next call detect that nothing changed.
            mMessages = list;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the layout listener added in onCreateView, so it stops reacting once the view is
        // gone.
        View content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the single registration made in onCreateView; clearing the field stops a second
        // unregister.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Subtracts the visible window frame's height and the status bar height from the full display
     * height. Example: 1920 − 1000 − 72 = 848 px is taken as the keyboard's height, while a hidden
     * keyboard gives a value near 0.
     */
    public int calculateKeyboardHeight() {
        Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        View view = getActivity().getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(r);

        return getResources().getDisplayMetrics().heightPixels - r.height() - getStatusBarHeight();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name. An id of 0 means it wasn't found,
        // and the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void updateEditTextVisibility() {
        DatabaseHelper databaseHelper = DatabaseHelper.get(getActivity());
        boolean type_radio_server = mSubscriber.isUnknown();
        boolean group_does_not_exist = mSubscriber.isGroup() && databaseHelper.getGroup(mSubscriber.getId(), mSubscriber.getSystemId()) == null;
        // The input bar is hidden for unknown subscribers and for groups that have no row in the
        // database.
        if (type_radio_server || group_does_not_exist) {
            mRelativeLayout1.setVisibility(View.GONE);
        } else {
            mRelativeLayout1.setVisibility(View.VISIBLE);
        }
    }

    public void updateCount() {
        // The badge shows the size of the activity's attachment list.
        mButtonAttach.setAttachmentsCount(mWriteMessageActivity.getAttachmentList().size());
    }

    /**
     * Handles the four actions registered in onCreateView. Only a new-message broadcast reloads
     * from the database; the others refresh rows already shown.
     */
    private class GotTextMessageBroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            LoggerFactory.getLogger(getClass()).debug(intent.getAction());

            if ("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE".equals(intent.getAction())) {
                // The notification sound is attempted, and any failure is only logged, so the
                // reload below still runs.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
                    r.play();
                } catch (Exception ex) {
                    LoggerFactory.getLogger(getClass()).debug("", ex);
                }
                WriteMessageFragment.this.update();
            } else {
                // A group registration can make a missing group exist, so whether the input bar is
                // shown is checked again.
                if ("com.ralsaren.action.ACTION_REGISTER_GROUP".equals(intent.getAction())) {
                    WriteMessageFragment.this.updateEditTextVisibility();
                }

                ListView listView = mListView;
                // Null checks are needed because the receiver stays registered until onDestroy,
                // after the view and its adapter may already be gone.
                if (listView != null) {
                    SimpleSectionAdapter adapter = (SimpleSectionAdapter) listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }

        }

    }

}
