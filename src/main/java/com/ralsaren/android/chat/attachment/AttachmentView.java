/*
 * Shows one attachment in a size-capped frame: a centre-cropped image of the file, with a footer
 * along the bottom giving its name and formatted size. Tapping the image opens the file through a
 * system chooser, typed by the MIME type guessed from its extension. Setting an attachment
 * refreshes the text and visibility and starts a Glide load; a null attachment hides both parts.
 * Subclasses can reach the preview and footer and can override which content is refreshed and
 * whether the image loads.
 */
package com.ralsaren.android.chat.attachment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ns.sip.view.RectangleFrameLayout;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Attachment;

import java.io.File;

public class AttachmentView extends RectangleFrameLayout {

	private Attachment mAttachment;

	private RelativeLayout mFooter;

	private ImageView mPreview;

	private TextView mTextView1;

	private TextView mTextView2;

	public AttachmentView(Context context) {
		super(context);
		init();
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	protected void init(){
		// Preview size is capped at ralsaren_write_attachment_max_size in both directions.
		setMaxHeight(getResources().getDimensionPixelSize(R.dimen.ralsaren_write_attachment_max_size));
		setMaxWidth(getResources().getDimensionPixelSize(R.dimen.ralsaren_write_attachment_max_size));
		mPreview = new ImageView(getContext());
		mPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String extension = MimeTypeMap.getFileExtensionFromUrl(getAttachment().getPath());
				// When no MIME type is found, mimetype stays null and the intent carries the file
				// URI with no type.
				String mimetype = null;
				if (extension != null) {
					mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
				intent.setDataAndType(Uri.fromFile(new File(getAttachment().getPath())), mimetype);
				getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.attachment_open)));
			}

		});
		// A width and height of -1 mean MATCH_PARENT, so the image fills the frame; the footer is
		// added after it and so draws on top.
		addView(mPreview, -1, -1);
		mFooter = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_attachment_footer, this, false);
		mTextView1 = (TextView) mFooter.findViewById(R.id.textView1);
		mTextView2 = (TextView) mFooter.findViewById(R.id.textView2);

		addView(mFooter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	protected ImageView getPreview() {
		return mPreview;
	}

	protected RelativeLayout getFooter() {
		return mFooter;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The image loads on size change, when attached to a window, and in setAttachment.
		loadAttachmentImage();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		loadAttachmentImage();
	}

	public Attachment getAttachment() {
		return mAttachment;
	}

	public void setAttachment(Attachment attachment) {
		mAttachment = attachment;
		updateContent();
		loadAttachmentImage();
	}

	protected void updateContent(){
		// Without an activity, the text and visibility stay as they were.
		if (getActivity() == null) {
			return;
		}
		if (mAttachment == null) {
			mTextView1.setText(null);
			mTextView2.setText(null);
			mFooter.setVisibility(GONE);
			mPreview.setVisibility(GONE);
		} else {
			updateFileSize();
			mTextView1.setText(mAttachment.getAttachName());
			mFooter.setVisibility(VISIBLE);
			mPreview.setVisibility(VISIBLE);
		}
	}

	/**
	 * Subclasses can override this to skip the Glide load; here only a null attachment skips it.
	 */
	protected boolean shouldLoadAttachmentImage() {
		return mAttachment != null;
	}

	protected void loadAttachmentImage(){
		if (shouldLoadAttachmentImage()) {
			// Glide loads the path into mPreview. Since several callbacks call this, the same path
			// may be requested more than once.
			Glide.with(getContext()).load(mAttachment.getPath()).into(mPreview);
		}
	}

	protected void updateFileSize(){
		long size = 0;
		// A null or empty path shows a size of zero; File.length also returns zero for a missing
		// file.
		if (!TextUtils.isEmpty(mAttachment.getPath())) {
			File file = new File(mAttachment.getPath());
			size = file.length();
		}
		mTextView2.setText(Formatter.formatFileSize(getContext(), size));
	}

}
