/*
 * Binds five views of a WriteMessageFragment. bind looks up each view by its id in the source,
 * casts it to the type of the matching field and stores it in the target. unbind sets the same
 * five fields back to null.
 */
package com.ralsaren.android.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.ralsaren.android.R;
import com.ralsaren.android.chat.attachment.AttachmentButton;

public class WriteMessageFragment$$ViewBinder<T extends WriteMessageFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is a required one. The description string names the field, so a missing view is
   * reported against that field instead of leaving it null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.editText1, "field 'mEditText1'");
    target.mEditText1 = finder.castView(view, R.id.editText1, "field 'mEditText1'");
    view = finder.findRequiredView(source, R.id.button3, "field 'mButtonSend'");
    target.mButtonSend = finder.castView(view, R.id.button3, "field 'mButtonSend'");
    view = finder.findRequiredView(source, R.id.button4, "field 'mButtonAttach'");
    target.mButtonAttach = finder.castView(view, R.id.button4, "field 'mButtonAttach'");
    view = finder.findRequiredView(source, R.id.listView1, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView1, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.relativeLayout1, "field 'mRelativeLayout1'");
    target.mRelativeLayout1 = finder.castView(view, R.id.relativeLayout1, "field 'mRelativeLayout1'");
  }

  /**
   * Clearing every field bound above stops the target from holding views that belong to a
   * discarded layout.
   */
  @Override public void unbind(T target) {
    target.mEditText1 = null;
    target.mButtonSend = null;
    target.mButtonAttach = null;
    target.mListView = null;
    target.mRelativeLayout1 = null;
  }
}
