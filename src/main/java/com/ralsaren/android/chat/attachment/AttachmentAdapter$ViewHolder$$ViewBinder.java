/*
 * Fills an AttachmentAdapter.ViewHolder's two fields from its item view. bind looks up
 * R.id.button1 and R.id.attachmentPreview, fails if either is missing, and casts them to Button
 * and AttachmentViewCompose; unbind clears both fields.
 */
package com.ralsaren.android.chat.attachment;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.ralsaren.android.R;

public class AttachmentAdapter$ViewHolder$$ViewBinder<T extends AttachmentAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.button1, "field 'mAddButton'");
        target.mAddButton = (Button) finder.castView(view, R.id.button1, "field 'mAddButton'");
        view = finder.findRequiredView(source, R.id.attachmentPreview, "field 'mAttachmentPreview'");
        target.mAttachmentPreview = (AttachmentViewCompose) finder.castView(view, R.id.attachmentPreview, "field 'mAttachmentPreview'");
    }

    /**
     * Setting the fields to null drops the holder's references to its views.
     */
    @Override public void unbind(T target) {
        target.mAddButton = null;
        target.mAttachmentPreview = null;
    }
}
