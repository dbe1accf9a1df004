/*
 * Shows dispatchers with the person row layout and RadioAdapter's view holder, so dispatcher and
 * radio rows share one design. Each bind fills the name and icon and attaches tap handlers that
 * hand the dispatcher to the selection callback, the alert service or the chat screen.
 */
package com.ralsaren.android.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaren.android.R;
import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.util.Subscriber;

import java.util.List;

/**
 * List adapter for dispatcher rows: a tap picks the dispatcher, the row's buttons send it a call
 * alert or open its chat. Dispatchers raise no alarms, so the alarm marker stays hidden.
 */
public class DispatcherAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * Kept as the given list; the owner must notify the adapter after changing it.
     */
    private final List<Dispatcher> mDispatchers;
    /**
     * May be null, in which case a row tap does nothing.
     */
    private final SubscriberSelectFragment.Callbacks mCallbacks;

    public DispatcherAdapter(Context ctx, List<Dispatcher> dispatchersList, SubscriberSelectFragment.Callbacks callbacks) {
        mContext = ctx;
        mDispatchers = dispatchersList;
        mCallbacks = callbacks;
    }

    @Override
    public int getItemCount() {
        return mDispatchers.size();
    }

    @Override
    public RadioAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here because RecyclerView adds the row itself.
        return new RadioAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_person, parent, false));
    }

    @Override
    public void onBindViewHolder(RadioAdapter.ViewHolder holder, int position) {
        // Final so the click listeners below keep this row's dispatcher even after the holder is
        // rebound.
        final Dispatcher dispatcher = mDispatchers.get(position);
        holder.textView.setText(dispatcher.getDisplayName());
        TrboApplication.getImageCache(mContext).loadTo(dispatcher, holder.imageView1,
                mContext.getResources().getDimensionPixelSize(R.dimen.person_icon_size));
        // Set on every bind rather than relying on the layout default for that view.
        holder.textView3.setVisibility(View.GONE);
        // Listeners are replaced on every bind, so a recycled row never keeps a previous
        // dispatcher's handlers.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) mCallbacks.onDispatcherSelected(dispatcher);
            }
        });
        holder.button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dispatcher is wrapped as a Subscriber for the alert call.
                TrboService.sendCallAlert(mContext, Subscriber.fromDispatcher(dispatcher));
            }
        });
        holder.button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat screen gets only the mode and the dispatcher's id.
                WriteMessageActivity.start(mContext, WriteMessageActivity.MODE_DISPATCHER, dispatcher.getId());
            }
        });
    }
}
