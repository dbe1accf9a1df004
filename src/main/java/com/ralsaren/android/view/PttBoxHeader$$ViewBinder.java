/*
 * Copies the background color resource, resolved through the finder's context for the given
 * source, into the header's mColorWhite field during bind; unbind has nothing to release because
 * this binder keeps no views.
 */
package com.ralsaren.android.view;

import android.content.Context;

import butterknife.ButterKnife;

import com.ralsaren.android.R;

// Generated code from Butter Knife. Do not modify!
public class PttBoxHeader$$ViewBinder<T extends com.ralsaren.android.view.PttBoxHeader> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    Context context = finder.getContext(source);
    target.mColorWhite = context.getResources().getColor(R.color.material_color_background);
  }

  @Override public void unbind(T target) {
  }
}
