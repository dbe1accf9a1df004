/*
 * Binds talk groups into rows showing the group name, optionally with its system name, and its
 * icon. When control buttons are enabled, each row's subscribe icon reflects the subscribed group
 * read from preferences and the pending group reported by the parent, and a tap on it asks the
 * parent to subscribe and redraws every row.
 */
package com.ralsaren.android.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.preferences.Preferences;

import java.util.List;

/**
 * List adapter for talk-group rows: a tap picks the group, and while voice may be used the
 * subscribe button (un)subscribes it, its icon telling subscribed, subscribing and not.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
	private final Context mContext;
	private final List<Group> mGroups;
	/**
	 * Used only when control buttons are shown; it reports the pending group and performs
	 * subscriptions.
	 */
	private final Parent mParent;
	/**
	 * When false, the subscribe icon is hidden and the parent is never called.
	 */
	private final boolean mShowControlButtons;
	private final SubscriberSelectFragment.Callbacks mCallbacks;

	public interface Parent {
		public void subscribe(Group group);
		/**
		 * May return null when no subscription is pending; isSame then treats no row as pending.
		 */
		public Group getSubscribingGroup();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView textView;
		final ImageView imageView2;
		final ImageView muteView;

		ViewHolder(View row) {
			super(row);
			textView = (TextView) row.findViewById(R.id.textView1);
			imageView2 = (ImageView) row.findViewById(R.id.imageView2);
			muteView = (ImageView) row.findViewById(R.id.imageView1);
		}
	}

	public GroupAdapter(Context ctx, List<Group> groups, Parent parent, boolean showControlButtons,
						SubscriberSelectFragment.Callbacks callbacks) {
		mContext = ctx;
		mGroups = groups;
		mParent = parent;
		mShowControlButtons = showControlButtons;
		mCallbacks = callbacks;
	}

	@Override
	public int getItemCount() {
		return mGroups.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_group, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Group item = mGroups.get(position);
        // Name and system name are shown together unless the hide-system-names preference is set.
        if (!Preferences.isHideSystemNames(mContext)) {
            holder.textView.setText(mContext.getString(R.string.format_name_and_system, item.getName(), item.getSystemName()));
        } else {
            holder.textView.setText(item.getName());
        }
		TrboApplication.getImageCache(mContext).loadTo(item, holder.imageView2,
				mContext.getResources().getDimensionPixelSize(R.dimen.person_icon_size));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null) mCallbacks.onGroupSelected(item);
			}
		});
		if (mShowControlButtons) {
			// Read again on every bind, so a redraw picks up a subscription saved meanwhile.
			Group subscribed = Preferences.getSubscribedGroup(mContext);
			Group subscribing = mParent.getSubscribingGroup();
			holder.muteView.setVisibility(View.VISIBLE);
			// Subscribed is checked first, so a group that is both subscribed and pending shows
			// mute_on; a pending-only group shows mute_off_selected, any other mute_off.
			holder.muteView.setImageResource(isSame(subscribed, item) ? R.drawable.mute_on
					: isSame(subscribing, item) ? R.drawable.mute_off_selected : R.drawable.mute_off);
	        holder.muteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mParent.subscribe(item);
					// The whole list is redrawn because the tap can change another row's icon too,
					// such as the previously subscribed group.
					notifyDataSetChanged();
				}
			});
		} else {
			holder.muteView.setVisibility(View.GONE);
		}
	}

	/**
	 * Null on either side gives false; groups match only when both group id and system id agree,
	 * so group 5 in system "A" differs from group 5 in system "B".
	 */
	private static boolean isSame(Group a, Group b) {
		return a != null && b != null && a.getGroupId() == b.getGroupId() && a.getSystemId().equals(b.getSystemId());
	}
}
