package com.ralsaren.android.radio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.android.ImageCache;
import com.ralsaren.android.R;
import com.ralsaren.database.Radio;

import java.util.List;

/**
 * List adapter for radio rows. It highlights the enabled position and shows an alarm marker that
 * the user can dismiss.
 */
public class RadioAdapter extends ArrayAdapter<Radio> {
	private Parent mParent;
	private ImageCache mImageHelper;
    private boolean mShowControlButtons;
	
	public interface Parent {
		public boolean isPersonToned(int position);
		public void setPersonToned(int position, boolean toned);
		public void onRadioAlertClick(Radio radio);
        public void onWriteMessageClick(Radio radio);
		public int getEnabledPosition();
	}
	
	public RadioAdapter(Context ctx, List<Radio> radioList,
			Parent parent, ImageCache imageHelper, boolean showControlButtons) {
		super(ctx, R.layout.row_person, radioList);
		mParent = parent;
		mImageHelper = imageHelper;
        mShowControlButtons = showControlButtons;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View row;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.row_person, parent, false);
		} else {
			row = convertView;
		}
		
		TextView textView = (TextView)row.findViewById(R.id.textView1);
		textView.setText(getContext().getString(R.string.format_name_and_id, getItem(position).getDisplayName(), getItem(position).getId()));

		final ImageView imageView1 = (ImageView)row.findViewById(R.id.imageView1);
        TextView textView3 = (TextView) row.findViewById(R.id.textView3);

        // Buttons are not hidden when controls are off, and listeners from an earlier bind stay on
        // recycled rows.
        if (mShowControlButtons) {
            Button button1 = (Button)row.findViewById(R.id.button1);
            Button ringButton = (Button) row.findViewById(R.id.button2);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParent != null) mParent.onRadioAlertClick(getItem(position));
                }
            });
            ringButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParent != null) mParent.onWriteMessageClick(getItem(position));
                }
            });
        }

        int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.person_icon_size);
        mImageHelper.loadTo(getItem(position), imageView1, iconSize);
		
		if (mParent != null && position == mParent.getEnabledPosition()) {
			row.setBackgroundResource(R.drawable.row_selected_blue);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextColor(Color.WHITE);
		} else {
			row.setBackgroundResource(0);
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setTextColor(Color.BLACK);
		}

        // Visibility is set on both branches so a recycled row does not show a stale alarm marker.
        if (getItem(position).getAlarm()) {
            textView3.setVisibility(View.VISIBLE);
            textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the alarm, saves it, hides the marker, and reloads the icon, which
                    // may depend on the alarm state. The list does not redraw, so only this row
                    // changes.
                    getItem(position).setAlarm(false);
                    getItem(position).update();
                    v.setVisibility(View.GONE);
                    mImageHelper.loadTo(getItem(position), imageView1, getContext().getResources().getDimensionPixelSize(R.dimen.person_icon_size));
                }
            });
        } else {
            textView3.setVisibility(View.GONE);
        }

		return row;
	}
}
