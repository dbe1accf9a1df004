/*
 * Creates a full-screen, almost opaque progress dialog. newInstanceShow creates it, shows it and
 * attaches a listener. onCreateFixedDialog builds a title-less, transparent window whose single
 * button and key events are routed to this fragment through the base class's handlers.
 */
package com.ralsaren.android;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ns.sip.ProgressDialogFragment;

public class TrboProgressDialogFragment extends ProgressDialogFragment {

    public static TrboProgressDialogFragment newInstanceShow(FragmentManager fm,
                                                             OnDismissListener listener) {
        TrboProgressDialogFragment frag = new TrboProgressDialogFragment();
        frag.showAllowingStateLoss(fm, TrboProgressDialogFragment.class.getCanonicalName());
        // The listener is set after showing; the dialog itself is built later, when the fragment
        // manager runs the transaction.
        frag.setOnClickListener(listener);
        return frag;
    }

    @Override
    protected Dialog onCreateFixedDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A dim amount of 0.95 darkens what lies behind almost to black.
            window.setDimAmount(0.95f);
            // requestFeature must come before the setContentView call below, which makes the
            // window reject later feature requests.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null, false);
        rootView.findViewById(R.id.button1).setOnClickListener(this);
        dialog.setOnKeyListener(this);
        // Touches outside do not close the dialog; only the button and the key listener can act on
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(rootView);
        return dialog;
    }

}
