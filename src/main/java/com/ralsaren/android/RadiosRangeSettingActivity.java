package com.ralsaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaren.Preferences;
import com.ralsaren.SipService;
import com.ralsaren.android.radio.RadioAdapter;
import com.ralsaren.android.view.RangeSeekBar;
import com.ralsaren.database.util.DatabaseHelper;
import com.ralsaren.sip.Service;

import java.util.ArrayList;

public class RadiosRangeSettingActivity extends TrboActivity implements View.OnClickListener {
    private FrameLayout mFrameLayout1;
    private RangeSeekBar<Long> mRangeSeekBar;
    private ListView mListView1;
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
        mListView1 = (ListView) findViewById(R.id.listView1);
        mButton1 = (Button) findViewById(R.id.button1);
        mButton2 = (Button) findViewById(R.id.button2);

        Long databaseMinId = DatabaseHelper.get(this).getRadioMinId();
        Long databaseMaxId = DatabaseHelper.get(this).getRadioMaxId();
        if (databaseMinId != null && databaseMaxId != null) {
            mRangeSeekBar = new RangeSeekBar<Long>(databaseMinId, databaseMaxId, this);
            mRangeSeekBar.setSelectedMinValue(databaseMinId);
            mRangeSeekBar.setSelectedMaxValue(databaseMaxId);
            mRangeSeekBar.setNotifyWhileDragging(true);

            mAdapter = new RadioAdapter(this, new ArrayList<>(),
                    null, TrboApplication.getImageCache(this), false);

            update(databaseMinId, databaseMaxId);

            mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                    // handle changed range values
                    update(minValue, maxValue);
                }
            });

            mFrameLayout1.addView(mRangeSeekBar);

            mListView1.setAdapter(mAdapter);

            mButton1.setOnClickListener(this);
            mButton2.setOnClickListener(this);

        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void update(long min, long max) {
        mAdapter.clear();
        mAdapter.addAll(DatabaseHelper.get(this).getRadiosInRange(min, max));
        mAdapter.notifyDataSetChanged();
        mTextView1.setText(String.valueOf(min));
        mTextView2.setText(String.valueOf(max));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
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
            Preferences.putMinActiveRadioId(this, minActiveRadioId);
            Preferences.putMaxActiveRadioId(this, maxActiveRadioId);
            SipService.sendRegisterMessage(this, minActiveRadioId, maxActiveRadioId
                    , new Service[]{Service.Job, Service.Location, Service.Text, Service.Voice});
        } else if (v == mButton2) {
            Preferences.clearMinActiveRadioId(this);
            Preferences.clearMaxActiveRadioId(this);
            SipService.sendRegisterMessage(this
                    , new Service[]{Service.Job, Service.Location, Service.Text, Service.Voice});
        }
        DatabaseHelper.get(this).clearGroups();
        DatabaseHelper.get(this).clearPersons();
        DatabaseHelper.get(this).clearDispatchers();
        DatabaseHelper.get(this).clearJobCommands();
        finish();
    }
}
