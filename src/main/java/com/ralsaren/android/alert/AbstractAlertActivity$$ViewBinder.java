/*
 * Copies eight layout views of an AbstractAlertActivity into its annotated fields and clears them
 * again. bind finds each view by id in the source through the ButterKnife finder, then casts it to
 * the type of the matching field. unbind sets the same eight fields back to null.
 */
package com.ralsaren.android.alert;

import android.view.View;

import butterknife.ButterKnife;

import com.ralsaren.android.R;

public class AbstractAlertActivity$$ViewBinder<T extends AbstractAlertActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when the id is not found, so a layout that lacks any of these eight
   * ids makes ButterKnife.bind fail in onCreate. The quoted field text only serves as the label in
   * that error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pttBoxHeader1, "field 'mPttBoxHeader'");
    target.mPttBoxHeader = finder.castView(view, R.id.pttBoxHeader1, "field 'mPttBoxHeader'");
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.button1, "field 'mButtonAccept'");
    target.mButtonAccept = finder.castView(view, R.id.button1, "field 'mButtonAccept'");
    view = finder.findRequiredView(source, R.id.button2, "field 'mButtonReject'");
    target.mButtonReject = finder.castView(view, R.id.button2, "field 'mButtonReject'");
    view = finder.findRequiredView(source, R.id.textView1, "field 'mTextViewTitle'");
    target.mTextViewTitle = finder.castView(view, R.id.textView1, "field 'mTextViewTitle'");
    view = finder.findRequiredView(source, R.id.linearLayout1, "field 'mLinearLayoutToolbarContainer'");
    target.mLinearLayoutToolbarContainer = finder.castView(view, R.id.linearLayout1, "field 'mLinearLayoutToolbarContainer'");
    view = finder.findRequiredView(source, R.id.trboRelativeLayout1, "field 'mTrboRelativeLayout1'");
    target.mTrboRelativeLayout1 = finder.castView(view, R.id.trboRelativeLayout1, "field 'mTrboRelativeLayout1'");
    view = finder.findRequiredView(source, R.id.frameLayout2, "field 'mFrameLayoutFragmentContainer'");
    target.mFrameLayoutFragmentContainer = finder.castView(view, R.id.frameLayout2, "field 'mFrameLayoutFragmentContainer'");
  }

  /**
   * After unbind, every bound view field is null, so code that runs later must not touch these
   * views.
   */
  @Override public void unbind(T target) {
    target.mPttBoxHeader = null;
    target.mToolbar = null;
    target.mButtonAccept = null;
    target.mButtonReject = null;
    target.mTextViewTitle = null;
    target.mLinearLayoutToolbarContainer = null;
    target.mTrboRelativeLayout1 = null;
    target.mFrameLayoutFragmentContainer = null;
  }
}
