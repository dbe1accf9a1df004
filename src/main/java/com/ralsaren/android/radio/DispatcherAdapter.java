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
import com.ralsaren.database.Dispatcher;

import java.util.List;

/**
 * List adapter for dispatcher rows. The row under mParent.getEnabledDispatcherPosition() is drawn
 * highlighted.
 */
public class DispatcherAdapter extends ArrayAdapter<Dispatcher> {
    private Parent mParent;
    private ImageCache mImageHelper;
    private boolean mShowControlButtons;

    public interface Parent {
        public boolean isDispatcherMuted(int position);
        public void setDispatcherMuted(int position, boolean muted);
        public void onDispatcherAlertClick(Dispatcher dispatcher);
        public void onWriteMessageClick(Dispatcher dispatcher);
        public int getEnabledDispatcherPosition();
    }

    public DispatcherAdapter(Context ctx, List<Dispatcher> dispatchersList,
                             Parent parent, ImageCache imageHelper, boolean showControlButtons) {
        // The layout given to the superclass is row_group, but getView inflates row_person itself,
        // so the superclass value is not used for rows.
        super(ctx, R.layout.row_group, dispatchersList);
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
            // Recycled rows keep the state of an earlier item, so every visual property below is
            // set on both branches.
            row = convertView;
        }

        TextView textView = (TextView)row.findViewById(R.id.textView1);
        textView.setText(getContext().getString(R.string.format_name_and_id, getItem(position).getDisplayName(), getItem(position).getId()));

        final ImageView imageView1 = (ImageView)row.findViewById(R.id.imageView1);
        Button button1 = (Button)row.findViewById(R.id.button1);
        Button ringButton = (Button) row.findViewById(R.id.button2);

        if (mShowControlButtons) {
            // The listeners capture position, so a recycled row gets new listeners on each bind.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParent != null) mParent.onDispatcherAlertClick(getItem(position));
                }
            });
            ringButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParent != null) mParent.onWriteMessageClick(getItem(position));
                }
            });
        } else {
            // Hidden buttons are never made visible again here, which is consistent only because
            // mShowControlButtons is fixed per adapter.
            button1.setVisibility(View.GONE);
            ringButton.setVisibility(View.GONE);
        }

        int size = getContext().getResources().getDimensionPixelSize(R.dimen.person_icon_size);
        mImageHelper.loadTo(getItem(position), imageView1, size);

        // When mParent is null, no row is highlighted.
        if (mParent != null && position == mParent.getEnabledDispatcherPosition()) {
            row.setBackgroundResource(R.drawable.row_selected_blue);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.WHITE);
        } else {
            // Resource 0 clears the background left by a highlighted recycled row.
            row.setBackgroundResource(0);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(Color.BLACK);
        }

        return row;
    }

    /**
     * Selects one of four icons from two flags: muted or not, and enabled row or not. Requires
     * mParent to be non-null.
     */
    private void updateMuteDrawable(ImageView muteView, int position) {
        if (mParent.isDispatcherMuted(position) && mParent.getEnabledDispatcherPosition() != position) {
            muteView.setImageBitmap(mImageHelper.fetchImageResource(getContext().getResources(), R.drawable.mute_on));
        } else if (mParent.isDispatcherMuted(position) && mParent.getEnabledDispatcherPosition() == position) {
            muteView.setImageBitmap(mImageHelper.fetchImageResource(getContext().getResources(), R.drawable.mute_on_selected));
        } else if (!mParent.isDispatcherMuted(position) && mParent.getEnabledDispatcherPosition() != position) {
            muteView.setImageBitmap(mImageHelper.fetchImageResource(getContext().getResources(), R.drawable.mute_off));
        } else if (!mParent.isDispatcherMuted(position) && mParent.getEnabledDispatcherPosition() == position) {
            muteView.setImageBitmap(mImageHelper.fetchImageResource(getContext().getResources(), R.drawable.mute_off_selected));
        }
    }
}
