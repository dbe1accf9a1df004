package com.ns.sip;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A DialogFragment that subclasses build through onCreateFixedDialog and that can be shown when
 * the host has already saved its state (show() throws then).
 */
public abstract class FixedDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateFixedDialog(savedInstanceState);
    }

    @NonNull
    protected abstract Dialog onCreateFixedDialog(Bundle savedInstanceState);

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        // Unlike show(), this does not throw after the host has saved its state. The dialog may
        // then be missing when that state is restored.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
