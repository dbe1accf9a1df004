/*
 * Base for dialog fragments that close on a view click or the back key, telling an optional
 * listener about each dismissal before the fragment itself is dismissed.
 */
package com.ns.sip;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

public abstract class ProgressDialogFragment extends FixedDialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener {
  
  
  private OnDismissListener mOnClickListener;


  public void setOnClickListener(OnDismissListener onClickListener) {
    this.mOnClickListener = onClickListener;
  }
  
  
  @Override
  public void dismiss() {
    if (mOnClickListener != null) {
      mOnClickListener.onDismiss(getDialog());
    }
    super.dismiss();
  }


  @Override
  public void onClick(View v) {
    dismiss();
  }
  
  
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      dismiss();
    }
    // Returning false leaves the key unconsumed, so the dialog's own key handling still runs after
    // dismiss.
    return false;
  }
  
  
  public interface OnDismissListener {
    void onDismiss(DialogInterface dlg);
  }
}
