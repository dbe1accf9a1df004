/*
 * Shows the about screen with the app version, and opens the changelog dialog when the version
 * text is tapped.
 */
package com.ralsaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends TrboActivity {
	private TextView mTextView2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);

		mTextView2 = (TextView) findViewById(R.id.textView2);
		mTextView2.setText(getString(R.string.format_version, getAppVersion()));
		mTextView2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangelogDialog.newInstanceShow(getFragmentManager());
			}
		});

		// The up arrow and title are set only when an action bar exists.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.about);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv;

		// Up finishes this activity and returns to whatever started it, rather than opening a
		// parent activity.
		if (item.getItemId() == android.R.id.home) {
			// Up button
			finish();
			rv = true;
		} else {
			rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}
}
