/*
 * Hosts the attachment strip in a borderless, undimmed window pinned to the bottom of the screen,
 * while the screen behind stays usable. Its list comes from the WriteMessageActivity it is
 * attached to. Adding goes through that activity's camera or image picker; deleting removes the
 * item from the list and asks the activity to update its count. mShowing guards show and dismiss
 * against repeats, and the optional cancel and dismiss listeners are called after it is cleared.
 */
package com.ralsaren.android.chat.attachment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ns.sip.FixedDialogFragment;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboAlertDialog;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.core.database.Attachment;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDialog  extends FixedDialogFragment {

	/**
	 * At six attachments the adapter stops offering the add cell.
	 */
	private static final int MAX_ATTACHMENTS = 6;

	private int mHeight;
	private WriteMessageActivity mWriteMessageActivity;
	private AttachmentAdapter mAdapter;
	private boolean mShowing;
	private DialogInterface.OnCancelListener mOnCancelListener;
	private DialogInterface.OnDismissListener mOnDismissListener;

	public void setHeight(int height) {
		mHeight = height;
	}

	@NonNull
	@Override
	public Dialog onCreateFixedDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar);
		// Not-touch-modal lets touches outside this window reach the window behind, and the
		// outside-touch flag still reports those touches to this one.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// mHeight is read only here, so setHeight must be called before the dialog is built;
		// otherwise the height is 0.
		lp.height = mHeight;
		lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		lp.dimAmount = 0f;
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_attachment, container, false);

		mAdapter = new AttachmentAdapter(getActivity(), MAX_ATTACHMENTS, getFiles(), new AttachmentAdapter.Listener() {

			@Override
			public void onAddClick() {
				new AlertDialog.Builder(getActivity())
						.setTitle("Attachment")
						.setItems(R.array.entries_attachment, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Entry 0 is the camera, offered only if some app can handle an
								// image capture intent; entry 1 is the image picker. Without an
								// attached WriteMessageActivity, neither entry does anything.
								if (which == 0) {
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
										if (mWriteMessageActivity != null) {
											mWriteMessageActivity.takePictureCheckingPermissions();
										}
									} else {
										TrboAlertDialog.show(getActivity(), R.string.error_no_camera_app);
									}
								} else if (which == 1) {
									if (mWriteMessageActivity != null) {
										mWriteMessageActivity.pickImageCheckingPermission();
									}
								}
							}
						})
						.create().show();
			}

			@Override
			public void onDeleteClick(Attachment attachment) {
				// While detached, getFiles returns a new empty list, so the removal has no effect.
				getFiles().remove(attachment);
				notifyDataSetChanged();
				if (mWriteMessageActivity != null) {
					mWriteMessageActivity.updateCount();
				}
			}

		});

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView1);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(mAdapter);

		return view;
	}

	public List<Attachment> getFiles() {
		// Returning an empty list spares callers a null check when no WriteMessageActivity is
		// attached.
		if (mWriteMessageActivity == null) {
			return new ArrayList<>(0);
		}
		return mWriteMessageActivity.getAttachmentList();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mShowing = false;
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mShowing = false;
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host activity leaves mWriteMessageActivity null, which disables adding and
		// gives an empty list.
		if (activity instanceof WriteMessageActivity) {
			mWriteMessageActivity = (WriteMessageActivity) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mWriteMessageActivity = null;
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		mOnCancelListener = onCancelListener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	public void notifyDataSetChanged() {
		// Called before onCreateView, this does nothing because no adapter exists yet.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showAllowingStateLoss(FragmentManager manager, String tag) {
		// Repeated calls while showing are ignored, and dismissing acts only while showing, so
		// each show pairs with one dismiss.
		if (!mShowing) {
			super.showAllowingStateLoss(manager, tag);
			mShowing = true;
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		if (mShowing) {
			super.dismissAllowingStateLoss();
			mShowing = false;
		}
	}

}
