/*
 * Shows an attachment that may still need to be uploaded or downloaded, switching between the
 * preview, a centered progress view and an upload/download button. setAttachment looks up the
 * owning TextMessage, whose send status together with the attachment's transferred flag decides
 * whether the preview is shown. While the view is attached and the attachment is not yet
 * transferred, a BroadcastReceiver listens for update and percentage broadcasts and refreshes the
 * view. The hosting WriteMessageActivity is captured on attach and dropped on detach; it performs
 * downloads.
 */
package com.ralsaren.android.chat.attachment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseContstants;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.glide.TrboGlideModule;
import com.ralsaren.android.view.MaterialProgressView;

import java.text.DecimalFormat;

import org.slf4j.LoggerFactory;

public class AttachmentViewTransfer extends AttachmentView {
    private TextView mTextView3;
    private MaterialProgressView mProgressView;
    private Button mDownloadButton;
    private TextMessage mTextMessage;
    private WriteMessageActivity mWriteMessageActivity;
    /**
     * Non-null exactly while registered; registerReceiver and unregisterReceiver use it as the
     * guard against double registration or unregistration.
     */
    private BroadcastReceiver mStatusUpdateBroadcastReceiver;
    private int mButtonSize;
    /**
     * Formats percentages with at most two decimals and no forced zeros, e.g. 33.333 becomes
     * "33.33" and 7.0 becomes "7".
     */
    private final static DecimalFormat DECIMAL_FORMAT_PERCENT = new DecimalFormat("##.##");

    public AttachmentViewTransfer(Context context) {
        super(context);
    }

    public AttachmentViewTransfer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentViewTransfer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AttachmentViewTransfer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        int progressViewColor = getResources().getColor(R.color.chat_bubble_download_color);
            mButtonSize = getResources().getDimensionPixelSize(R.dimen.job_icon_size);

        // The three children are added centered on top of each other; updateContent decides which
        // one is visible.
        mTextView3 = new TextView(getContext());
        addView(mTextView3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mProgressView = new MaterialProgressView(getContext());
        mProgressView.setColor(progressViewColor);
        mProgressView.setVisibility(GONE);
        addView(mProgressView, new FrameLayout.LayoutParams(mButtonSize, mButtonSize, Gravity.CENTER));

        mDownloadButton = new Button(getContext());
        mDownloadButton.setBackgroundResource(R.drawable.select_ripple_light);
        mDownloadButton.setTextColor(progressViewColor);
        mDownloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when the view is not hosted by a WriteMessageActivity or has
                // been detached.
                if (mWriteMessageActivity != null) {
                    mWriteMessageActivity.downloadAttachmentCheckingPermissions(getAttachment());
                }
            }
        });
        // Not focusable, presumably so the button does not take focus away from an enclosing list
        // row; clicks still reach the listener.
        mDownloadButton.setFocusable(false);
        addView(mDownloadButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here pairs with the registration in onAttachedToWindow, so a detached view
        // no longer receives broadcasts.
        unregisterReceiver();
        mWriteMessageActivity = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happens only if the attachment is already set and not yet transferred;
        // otherwise updateContent registers later.
        registerReceiver();
        Activity activity = getActivity();
        if (activity instanceof WriteMessageActivity) {
            mWriteMessageActivity = ((WriteMessageActivity) activity);
        }
    }

    @Override
    public void setAttachment(Attachment attachment) {
        // The message is resolved before the superclass takes the attachment, so
        // shouldLoadAttachmentImage, which reads mTextMessage, sees the message for the new
        // attachment.
        if (attachment != null) {
            mTextMessage = DatabaseHelper.get(getContext()).getTextMessageByAttachment(attachment);
        } else {
            mTextMessage = null;
        }
        super.setAttachment(attachment);
    }

    private void registerReceiver() {
        // Skips registration when there is no attachment, when it is already transferred, or when
        // a receiver is already registered.
        if (getAttachment() != null && !getAttachment().getTransferred() && mStatusUpdateBroadcastReceiver == null) {
            mStatusUpdateBroadcastReceiver = new StatusUpdateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralsaren.android.attachment.ACTION_UPDATE");
            intentFilter.addAction("com.ralsaren.android.attachment.ACTION_PERCENTAGE");
            getContext().registerReceiver(mStatusUpdateBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (mStatusUpdateBroadcastReceiver != null) {
            getContext().unregisterReceiver(mStatusUpdateBroadcastReceiver);
            mStatusUpdateBroadcastReceiver = null;
        }
    }

    @Override
	public void updateContent() {
		super.updateContent();

        Attachment attachment = getAttachment();
        // With no attachment the button and text are hidden and listening stops; the progress view
        // and preview are left as they were.
        if (attachment == null) {
            mDownloadButton.setVisibility(GONE);
            mTextView3.setVisibility(GONE);
            unregisterReceiver();
        } else {
            // Three states: preview when the file is available or the message already went through
            // sending; button when transfer is manual or storage permission is missing; otherwise
            // progress with file size.
            if (shouldLoadAttachmentImage()) {
                getPreview().setVisibility(VISIBLE);
                mTextView3.setVisibility(GONE);
                mProgressView.setVisibility(GONE);
                mDownloadButton.setVisibility(GONE);
            } else {
                // Missing WRITE_EXTERNAL_STORAGE also forces the button, since the download path
                // goes through downloadAttachmentCheckingPermissions.
                if (attachment.getTransferManually() || ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    getPreview().setVisibility(GONE);
                    mTextView3.setVisibility(GONE);
                    mProgressView.setVisibility(GONE);
                    mDownloadButton.setVisibility(VISIBLE);
                } else {
                    getPreview().setVisibility(GONE);
                    mTextView3.setVisibility(GONE);
                    mProgressView.setVisibility(VISIBLE);
                    mDownloadButton.setVisibility(GONE);
                    updateFileSize();
                }
            }

            // Label and icon follow direction only; they are set in every state even when the
            // button is hidden.
            if (attachment.getOutgoing()) {
                mDownloadButton.setText(R.string.attachment_upload);
                TrboGlideModule.loadCompoundDrawableTop("icons/ic_file_upload_white_48px.svg", mDownloadButton, mButtonSize);
            } else {
                mDownloadButton.setText(R.string.attachment_download);
                TrboGlideModule.loadCompoundDrawableTop("icons/ic_file_download_white_48px.svg", mDownloadButton, mButtonSize);
            }

            // Called on every refresh while attached; the null check inside prevents a second registration.
            if (getWindowToken() != null) {
                registerReceiver();
            }
        }
	}

    @Override
    protected boolean shouldLoadAttachmentImage() {
        Attachment attachment = getAttachment();
        // True if transferred, or if the owning message's status is MSG_ERROR, MSG_ATTEMPTED or
        // MSG_SENT; e.g. an untransferred attachment whose message is MSG_SENT still shows the
        // preview.
        return attachment != null && (attachment.getTransferred() || (mTextMessage != null && (mTextMessage.getSendStatus() == DatabaseContstants.MSG_ERROR ||
                mTextMessage.getSendStatus() == DatabaseContstants.MSG_ATTEMPTED || mTextMessage.getSendStatus() == DatabaseContstants.MSG_SENT)));
    }

    private class StatusUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerFactory.getLogger(getClass()).debug(intent.getAction());

            String attachId = intent.getStringExtra("EXTRA_ATTACHMENT_ID");
            // Every registered view receives each broadcast, so only intents whose
            // EXTRA_ATTACHMENT_ID matches this view's attachment are handled.
            if (attachId != null && attachId.equals(getAttachment().getAttachId())) {
                if ("com.ralsaren.android.attachment.ACTION_PERCENTAGE".equals(intent.getAction())) {
                    // A missing percentage extra defaults to 0.
                    float percentage = intent.getFloatExtra("EXTRA_PERCENTAGE", 0);
                    mTextView3.setText(DECIMAL_FORMAT_PERCENT.format(percentage));
                } else if ("com.ralsaren.android.attachment.ACTION_UPDATE".equals(intent.getAction())) {
                    // Once transferred, the image is loaded and listening stops; otherwise
                    // registration is ensured, which is a no-op while already registered.
                    if (getAttachment().getTransferred()) {
                        loadAttachmentImage();
                        unregisterReceiver();
                    } else {
                        registerReceiver();
                    }
                    updateContent();
                }
            }
        }
    }
}
