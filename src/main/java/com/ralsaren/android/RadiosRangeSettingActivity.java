/*
 * Lets the user pick a range of radio ids between the smallest and largest in the database,
 * listing the radios inside the current range, then applies or clears that range through
 * TrboService. onCreate builds the seek bar and wires both buttons only when both bounds exist.
 * Each bar change calls update(), which queries the database again and replaces the list adapter.
 * Either button then empties the group, radio, dispatcher and job command tables and closes the
 * screen.
 */
package com.ralsaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralsaren.android.radio.RadioAdapter;
import com.ralsaren.android.view.RangeSeekBar;
import com.ralsaren.android.core.database.util.DatabaseHelper;

public class RadiosRangeSettingActivity extends TrboActivity implements View.OnClickListener {
    private FrameLayout mFrameLayout1;
    private RangeSeekBar<Long> mRangeSeekBar;
    private RecyclerView mListView1;
    private Button mButton1;
    private Button mButton2;
    private RadioAdapter mAdapter;
    private TextView mTextView1;
    private TextView mTextView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radios_range_setting);
        mFrameLayout1 = (FrameLayout) findViewById(R.id.frameLayout1);
        mTextView1 = (TextView) findViewById(R.id.textView1);
        mTextView2 = (TextView) findViewById(R.id.textView2);
        mListView1 = (RecyclerView) findViewById(R.id.listView1);
        mListView1.setLayoutManager(new LinearLayoutManager(this));
        mButton1 = (Button) findViewById(R.id.button1);
        mButton2 = (Button) findViewById(R.id.button2);

        Long databaseMinId = DatabaseHelper.get(this).getRadioMinId();
        Long databaseMaxId = DatabaseHelper.get(this).getRadioMaxId();
        // A null bound means there is nothing to build the bar from; the button listeners are set
        // only inside this block because onClick reads mRangeSeekBar.
        if (databaseMinId != null && databaseMaxId != null) {
            mRangeSeekBar = new RangeSeekBar<Long>(databaseMinId, databaseMaxId, this);
            mRangeSeekBar.setSelectedMinValue(databaseMinId);
            mRangeSeekBar.setSelectedMaxValue(databaseMaxId);
            // With notify-while-dragging on, the listener fires during the drag, so every movement
            // runs a fresh database query through update().
            mRangeSeekBar.setNotifyWhileDragging(true);


            // First fill, before the listener is attached, showing all radios from the full range.
            update(databaseMinId, databaseMaxId);

            mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                    // handle changed range values
                    update(minValue, maxValue);
                }
            });

            mFrameLayout1.addView(mRangeSeekBar);


            mButton1.setOnClickListener(this);
            mButton2.setOnClickListener(this);

        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds a new adapter for each call instead of changing the old one; the two labels show the
     * bounds, e.g. "100" and "250".
     */
    private void update(long min, long max) {
        mAdapter = new RadioAdapter(this, DatabaseHelper.get(this).getRadioList(min, max), null);
        mListView1.setAdapter(mAdapter);
        mTextView1.setText(String.valueOf(min));
        mTextView2.setText(String.valueOf(max));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The up arrow closes the screen, and returning true marks the item as handled; any other
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == mButton1) {
            long minActiveRadioId = mRangeSeekBar.getSelectedMinValue();
            long maxActiveRadioId = mRangeSeekBar.getSelectedMaxValue();
            // The range is kept and sent in a new register message, with every licence asked for.
            TrboService.setRadioRange(this, minActiveRadioId, maxActiveRadioId);
        } else if (v == mButton2) {
            // Passing null for both bounds clears the range instead of setting one.
            TrboService.setRadioRange(this, null, null);
        }
        // Runs after either button, following the setRadioRange call, so the tables are emptied
        // only once the new range (or none) has been handed over.
        DatabaseHelper.get(this).clearGroups();
        DatabaseHelper.get(this).clearRadios();
        DatabaseHelper.get(this).clearDispatchers();
        DatabaseHelper.get(this).clearJobCommands();
        finish();
    }
}
