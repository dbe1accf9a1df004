/*
 * Shows a three-option multi-choice dialog for the map filter, which is stored in preferences as a
 * bit mask. show() reads the stored mask, sets one checkbox per bit (1, 2, 4) and displays the
 * fragment. The checkbox listener keeps mCheckedItems in step with the user's taps. OK rebuilds
 * the mask from the array, stores it and sends a broadcast, while Cancel leaves the stored mask
 * alone. show() must fill the array before the dialog is created, because onCreateDialog hands it
 * to the builder as the initial checked state.
 */
package com.ralsaren.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ralsaren.android.preferences.Preferences;

public class MapFilterDialogFragment extends DialogFragment {
    private static final String TAG = MapFilterDialogFragment.class.getCanonicalName();

    /**
     * Checked state indexed like R.array.map_filter_entries; the builder reads it for the initial
     * ticks and the click listener writes each tap back into it.
     */
    boolean[] mCheckedItems = new boolean[3];


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_filter)
                .setMultiChoiceItems(R.array.map_filter_entries, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mCheckedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // битовая маска фильтра карты
                        int filter = 0;
                        if (mCheckedItems[0]) {
                            filter |= 1;
                        }
                        if (mCheckedItems[1]) {
                            filter |= 2;
                        }
                        if (mCheckedItems[2]) {
                            filter |= 4;
                        }
                        Preferences.putMapFilter(getActivity(), filter);
                        // The preference is written before the broadcast, so a receiver that reads
                        // the filter on this action sees the new mask.
                        getActivity().sendBroadcast(new Intent("com.ralsaren.action.ACTION_GOT_LOCATION_CHANGED"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public static void show(Context context, FragmentManager fragmentManager) {
        MapFilterDialogFragment dialog = new MapFilterDialogFragment();
        int mFilter = Preferences.getMapFilter(context);
        // Each bit is tested separately, so a stored mask of 6 checks items 1 and 2 and leaves
        // item 0 unchecked.
        dialog.mCheckedItems[0] = (mFilter & 1) == 1;
        dialog.mCheckedItems[1] = (mFilter & 2) == 2;
        dialog.mCheckedItems[2] = (mFilter & 4) == 4;
        dialog.show(fragmentManager, TAG);
    }
}
