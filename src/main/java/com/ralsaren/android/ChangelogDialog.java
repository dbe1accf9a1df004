/*
 * Shows the changelog list in an AlertDialog titled with the app name, with an OK button that
 * dismisses it. newInstanceShow creates the fragment and shows it in one step, tagged with the
 * class's canonical name.
 */
package com.ralsaren.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

public class ChangelogDialog extends DialogFragment {

	/**
	 * show() commits the transaction itself, so the returned fragment is already scheduled for
	 * display.
	 */
	public static ChangelogDialog newInstanceShow(FragmentManager fm) {
		ChangelogDialog frag = new ChangelogDialog();
		frag.show(fm.beginTransaction(), ChangelogDialog.class.getCanonicalName());
		return frag;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		// The view is inflated with no parent because AlertDialog supplies the container. The
		// layout's root must be a ChangeLogListView for the cast to succeed.
		ChangeLogListView chgList = (ChangeLogListView) LayoutInflater
				.from(getActivity()).inflate(R.layout.changelog_view, null);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setView(chgList)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
	}
}
