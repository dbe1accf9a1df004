/*
 * Base fragment for a searchable list. Subclasses build an adapter from the current search text
 * and supply the empty-list message. This class rebuilds that adapter when the search view
 * changes, when the fragment resumes, or when a broadcast matching the subclass's filter arrives.
 * Each rebuild swaps the RecyclerView's adapter and, based on the item count, shows either the
 * list or the empty view. The update receiver is registered with the activity in onCreate and
 * unregistered in onDestroy, so subclasses only declare which actions should trigger a refresh.
 */
package com.ralsaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.android.view.DividerItemDecoration;

import org.slf4j.LoggerFactory;

public abstract class MainActivityListFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Non-null only while a receiver for getAdapterUpdateActions is registered with the activity.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Submitting, changing text and closing each rebuild the adapter. These handlers are final, so
     * subclasses react only through constructAdapter.
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        updateAdapter();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        updateAdapter();
        return true;
    }

    /**
     * Returning true overrides the search view's default close behaviour of clearing and
     * collapsing the field.
     */
    @Override
    public final boolean onClose() {
        updateAdapter();
        return true;
    }

    @Bind(android.R.id.list)
    RecyclerView mRecyclerView; // could be null

    @Bind(R.id.empty_view)
    TextView mEmptyView;

    /**
     * Does nothing once detached; the query is MainActivity's, and another host (the recipient
     * picker) lists all. The empty state is updated even when the list view is not bound.
     */
    private void updateAdapter() {
        if (getActivity() != null) {
            // Only MainActivity supplies a query; any other host passes null, so constructAdapter
            // must accept a null search.
            String search = getActivity() instanceof MainActivity ? ((MainActivity)getActivity()).getSearchViewQuery() : null;
            RecyclerView.Adapter adapter = constructAdapter(search);
            if (mRecyclerView != null)
                mRecyclerView.setAdapter(adapter);
            // A count of zero shows the empty view instead of the list, for example when a search
            // matches no rows.
            boolean isListEmpty = adapter.getItemCount() <= 0;
            updateListState(isListEmpty);
        }
    }

    private void updateListState(boolean isListEmpty) {
        if (mEmptyView != null) mEmptyView.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        if (mRecyclerView != null) mRecyclerView.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    protected abstract RecyclerView.Adapter constructAdapter(String search);

    protected abstract String getEmptyListText();

    /**
     * Subclasses return a filter of broadcast actions that should refresh the list; the default
     * null means no receiver is registered.
     */
    protected IntentFilter getAdapterUpdateActions() {
        return null;
    }

    protected RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so no views are bound yet and only the adapter is built;
        // onResume repeats the update once the views exist.
        updateAdapter();

        // The null check keeps at most one update receiver per fragment instance.
        if (mBroadcastReceiver == null) {
            IntentFilter intentFilter = getAdapterUpdateActions();
            if (intentFilter != null) {
                mBroadcastReceiver = new UpdaterBroadcastReceiver();
                getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriber_list, container, false);
        ButterKnife.bind(this, view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.recycler_view_divider));

        // The empty view's text comes from the subclass and is set each time the view is created.
        mEmptyView.setText(getEmptyListText());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the field after unregistering so that a later onCreate can register again.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAdapter();
    }

    /**
     * On any action from getAdapterUpdateActions, rebuilds the adapter while keeping the list's
     * scroll position.
     */
    private class UpdaterBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerFactory.getLogger(getClass()).debug(intent.getAction());
            RecyclerView recyclerView = mRecyclerView;

            // Skips the update when the fragment is detached or has no bound list, since there is
            // then no layout manager to save state from.
            if (getActivity() == null || recyclerView == null) return;

            // Keep the scroll position across the adapter rebuild
            Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();
            updateAdapter();
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }

    }

    /**
     * Casts the host's application; the fragment must be attached, because getActivity() returns
     * null otherwise.
     */
    protected TrboApplication getTrboApplication() {
        return (TrboApplication) getActivity().getApplication();
    }
}
