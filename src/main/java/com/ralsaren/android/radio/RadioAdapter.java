/*
 * Binds radios into rows showing name with id, icon and an alarm marker when the radio's alarm is
 * set. Its view holder also serves DispatcherAdapter, which uses the same row layout. Tapping the
 * marker clears and stores the alarm, then reloads the icon for that row.
 */
package com.ralsaren.android.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;

import java.util.List;

/**
 * List adapter for radio rows: a tap picks the radio, the row's buttons send it a call alert or
 * open its chat, and an alarm marker shows until the user dismisses it.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> {
	private final Context mContext;
	private final List<Radio> mRadios;
	private final SubscriberSelectFragment.Callbacks mCallbacks;

	/**
	 * Maps the person row's views; also used by DispatcherAdapter, so renaming or removing a field
	 * affects both adapters.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView textView;
		final TextView textView3;
		final ImageView imageView1;
		final Button button1;
		final Button button2;

		ViewHolder(View row) {
			super(row);
			textView = (TextView) row.findViewById(R.id.textView1);
			textView3 = (TextView) row.findViewById(R.id.textView3);
			imageView1 = (ImageView) row.findViewById(R.id.imageView1);
			button1 = (Button) row.findViewById(R.id.button1);
			button2 = (Button) row.findViewById(R.id.button2);
		}
	}

	public RadioAdapter(Context ctx, List<Radio> radioList, SubscriberSelectFragment.Callbacks callbacks) {
		mContext = ctx;
		mRadios = radioList;
		mCallbacks = callbacks;
	}

	@Override
	public int getItemCount() {
		return mRadios.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_person, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final Radio radio = mRadios.get(position);
		holder.textView.setText(mContext.getString(R.string.format_name_and_id, radio.getDisplayName(), radio.getId()));
		// Computed once per bind and kept for the icon reload inside the alarm listener.
		final int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.person_icon_size);
		TrboApplication.getImageCache(mContext).loadTo(radio, holder.imageView1, iconSize);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null) mCallbacks.onRadioSelected(radio);
			}
		});
		holder.button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrboService.sendCallAlert(mContext, Subscriber.fromRadio(radio));
			}
		});
		holder.button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WriteMessageActivity.start(mContext, WriteMessageActivity.MODE_RADIO, radio.getId());
			}
		});
        // Visibility is set on both branches because a recycled holder may still show a previous
        // radio's marker.
        if (radio.getAlarm()) {
            holder.textView3.setVisibility(View.VISIBLE);
            holder.textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the alarm, saves it, hides the marker, and reloads the icon, which
                    // depends on the alarm state.
                    radio.setAlarm(false);
                    // Stored so the cleared alarm survives the next reload of the radio list.
                    DatabaseHelper.get(mContext).update(radio);
                    // Hides the tapped marker directly instead of rebinding the row.
                    v.setVisibility(View.GONE);
                    TrboApplication.getImageCache(mContext).loadTo(radio, holder.imageView1, iconSize);
                }
            });
        } else {
            holder.textView3.setVisibility(View.GONE);
        }
	}
}
