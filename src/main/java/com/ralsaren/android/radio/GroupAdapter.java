package com.ralsaren.android.radio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.Preferences;
import com.ralsaren.android.ImageCache;
import com.ralsaren.android.R;
import com.ralsaren.database.Group;

import java.util.List;

/**
 * List adapter for talk-group rows. Only one group can be muted, as given by
 * mParent.getMutedGroup(), compared by id.
 */
public class GroupAdapter extends ArrayAdapter<Group> {
	private Parent mParent;
	private ImageCache mImageHelper;
    private boolean mShowControlButtons;
	
	public interface Parent {
        public Group getMutedGroup();
		public void setMutedGroup(Group group);
		public int getEnabledGroupPosition();
        public void onWriteMessageClick(Group group);
		public ImageCache getImageCache();
	}
	
	public GroupAdapter(Context ctx, List<Group> groups,
                        Parent parent, ImageCache imageHelper, boolean showControlButtons) {
		super(ctx, R.layout.row_group, groups);
		mParent = parent;
		mImageHelper = imageHelper;
        mShowControlButtons = showControlButtons;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos = position;
		final View row;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.row_group, parent, false);
		} else {
			row = convertView;
		}
		
		final Group item = getItem(position);
		TextView textView = (TextView)row.findViewById(R.id.textView1);
		TextView textView2 = (TextView)row.findViewById(R.id.textView2);
        // The system name is shown unless the user has chosen to hide system names.
        if (!Preferences.isHideSystemNames(getContext())) {
            textView.setText(getContext().getString(R.string.format_name_and_system, item.getName(), item.getSystemName()));
        } else {
            textView.setText(item.getName());
        }

        ImageView imageView2 = (ImageView)row.findViewById(R.id.imageView2);
		int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.person_icon_size);
        mImageHelper.loadTo(item, imageView2, iconSize);
		
		// mParent is used without a null check, so it must be non-null.
		if (mParent.getEnabledGroupPosition() == position) {
			row.setBackgroundResource(R.drawable.row_selected_blue);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextColor(Color.WHITE);
			textView2.setTextColor(Color.WHITE);
		} else {
			row.setBackgroundResource(0);
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setTextColor(Color.BLACK);
			textView2.setTextColor(Color.BLACK);
		}
		
		final ImageView muteView = (ImageView)row.findViewById(R.id.imageView1);
		// The mute icon is stored as the row tag so callers can reach it from the row.
		row.setTag(muteView);
		if (mShowControlButtons) {
			updateMuteDrawable(muteView, item, pos);
	        muteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces the single muted group, then redraws every row so the icon moves to
					// the new group.
					mParent.setMutedGroup(item);
					notifyDataSetChanged();
				}
			});
		} else {
			// The mute icon is only hidden here, never shown again, so mShowControlButtons must
			// not vary for rows that get recycled.
			muteView.setVisibility(View.GONE);
		}
		return row;
	}

	// The icon of the enabled row is left unchanged
	private void updateMuteDrawable(ImageView muteView, Group item, int position) {
		int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.person_icon_size);
		// Applies only to rows that are not enabled, so the enabled row keeps whatever icon it
		// already had, which a recycled row may carry over.
		if (mParent.getMutedGroup() != null && mParent.getMutedGroup().getId() == item.getId() && mParent.getEnabledGroupPosition() != position) {
			mParent.getImageCache().loadTo("icons/subscribe_on.svg", muteView, iconSize);
		} else if ((mParent.getMutedGroup() == null || mParent.getMutedGroup().getId() != item.getId()) && mParent.getEnabledGroupPosition() != position) {
			// The bitmap is set first so the row has an icon straight away, then the SVG load
			// replaces it.
			muteView.setImageBitmap(mImageHelper.fetchImageResource(getContext().getResources(), R.drawable.mute_off));
			mParent.getImageCache().loadTo("icons/subscribe_off.svg", muteView, iconSize);
		}
	}
}
