/*
 * Backs a horizontal RecyclerView with one preview cell per attachment and, while below the limit,
 * one add cell at the end. Rows within the list size get an Attachment; the extra row gets null,
 * which shows the add button instead of a preview. Taps on the add button and on a preview's
 * delete control both go to the single Listener. The list is the caller's own and is read on every
 * count and bind, so the caller must notify the adapter after changing it.
 */
package com.ralsaren.android.chat.attachment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.glide.TrboGlideModule;

import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> implements AttachmentViewCompose.Listener, View.OnClickListener {

	private final LayoutInflater mLayoutInflater;

	private final Listener mListener;

	private final int mMaxCount;

	private final List<Attachment> mFiles;

	private final int job_icon_size;

	private final int activity_vertical_margin;

	private final int activity_horizontal_margin;

	public AttachmentAdapter(Context context, int maxCount, List<Attachment> attachments, Listener listener) {
		mLayoutInflater = LayoutInflater.from(context);
		mMaxCount = maxCount;
		mFiles = attachments;
		mListener = listener;
		job_icon_size = context.getResources().getDimensionPixelSize(R.dimen.job_icon_size);
		activity_vertical_margin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		activity_horizontal_margin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder viewHolder = new ViewHolder(mLayoutInflater.inflate(R.layout.view_attachment, parent, false));
		// Each holder gets the add icon once, at twice job_icon_size, and uses this adapter as
		// both its click and delete listener.
		TrboGlideModule.loadCompoundDrawableTop("icons/ic_add_circle_outline_purple_48px.svg", viewHolder.mAddButton, job_icon_size * 2);
		viewHolder.mAddButton.setOnClickListener(this);
		viewHolder.mAttachmentPreview.setListener(this);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Attachment item;
		if (position < mFiles.size()) {
			item = mFiles.get(position);
		} else {
			item = null;
		}
		// Only the first cell gets left padding and every cell gets right padding, so neighbouring
		// cells are one horizontal margin apart.
		holder.itemView.setPadding(
				position == 0 ? activity_horizontal_margin : 0,
				activity_vertical_margin,
				activity_horizontal_margin,
				activity_vertical_margin
		);
		if (item != null) {
			holder.mAddButton.setVisibility(View.GONE);
		} else {
			holder.mAddButton.setVisibility(View.VISIBLE);
		}
		holder.mAttachmentPreview.setAttachment(item);
	}

	@Override
	public void onClick(View view) {
		mListener.onAddClick();
	}

	@Override
	public int getItemCount() {
		// With mMaxCount 6, four files give five rows, the last being the add cell; six or more
		// files give exactly the file count, with no add cell.
		return mFiles.size() >= mMaxCount ? mFiles.size() : mFiles.size() + 1;
	}

	@Override
	public void onDeleteClick(AttachmentView view, Attachment attachment) {
		if (mListener != null) {
			mListener.onDeleteClick(attachment);
		}
	}

	interface Listener {

		void onAddClick();

		void onDeleteClick(Attachment attachment);

	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		@Bind(R.id.button1)
		Button mAddButton;

		@Bind(R.id.attachmentPreview)
		AttachmentViewCompose mAttachmentPreview;

		public ViewHolder(View container) {
			super(container);
			ButterKnife.bind(this, container);
		}

	}

}
