/*
 * Shows an attachment in the compose area with a delete icon added to the right of its footer. The
 * click is handed to an optional Listener, which receives this view and the attachment current at
 * click time. init() builds the icon on top of the base layout and then re-anchors the existing
 * linearLayout1 so the two do not overlap.
 */
package com.ralsaren.android.chat.attachment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.glide.TrboGlideModule;

public class AttachmentViewCompose extends AttachmentView {
    /**
     * Callback for the delete icon; it is only invoked when a listener has been set through
     * setListener.
     */
    interface Listener {
        void onDeleteClick(AttachmentView view, Attachment attachment);
    }

    private Listener mListener;

    public AttachmentViewCompose(Context context) {
        super(context);
    }

    public AttachmentViewCompose(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentViewCompose(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AttachmentViewCompose(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        // The same size is used for the icon's width and for the Glide load, so the loaded image
        // matches its slot.
        int job_icon_size = getResources().getDimensionPixelSize(R.dimen.job_icon_size);

        // deleteIcon
        ImageView deleteIcon = new ImageView(getContext());
        deleteIcon.setId(R.id.imageView2);
        deleteIcon.setBackgroundResource(R.drawable.select_ripple_light);
        deleteIcon.setScaleType(ImageView.ScaleType.CENTER);

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click on the icon does nothing.
                if (mListener != null) {
                    mListener.onDeleteClick(AttachmentViewCompose.this, getAttachment());
                }
            }
        });

        // Width is the icon size and height fills the footer; the ALIGN_TOP/ALIGN_BOTTOM rules
        // below then bound the icon to linearLayout1's vertical extent.
        RelativeLayout.LayoutParams deleteIconLayoutParams = new RelativeLayout.LayoutParams(job_icon_size, RelativeLayout.LayoutParams.MATCH_PARENT);
        deleteIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        deleteIconLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.linearLayout1);
        deleteIconLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.linearLayout1);

        TrboGlideModule.load("icons/ic_close_white_48px.svg", deleteIcon, job_icon_size);
        getFooter().addView(deleteIcon, deleteIconLayoutParams);
        ((RelativeLayout.LayoutParams) findViewById(R.id.linearLayout1).getLayoutParams()).addRule(RelativeLayout.LEFT_OF, deleteIcon.getId());
        if (Build.VERSION.SDK_INT >= 17) {
            ((RelativeLayout.LayoutParams) findViewById(R.id.linearLayout1).getLayoutParams()).addRule(RelativeLayout.START_OF, deleteIcon.getId());
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
