/*
 * Generated Butter Knife binder that looks up the list and empty views of a
 * MainActivityListFragment in the inflated layout and assigns them to its fields, failing if
 * either view is missing. unbind clears both fields so the fragment holds no stale views.
 */
package com.ralsaren.android;

import android.view.View;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class MainActivityListFragment$$ViewBinder<T extends com.ralsaren.android.MainActivityListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, android.R.id.list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = finder.castView(view, R.id.empty_view, "field 'mEmptyView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mEmptyView = null;
  }
}
