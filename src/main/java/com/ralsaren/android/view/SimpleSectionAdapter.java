/*
 * Maps each row of this adapter to either a header title or a row of the wrapped adapter, through
 * two parallel lists that findSections rebuilds. They are built in the constructor and again on
 * every notifyDataSetChanged, which the observer on the wrapped adapter also triggers. Item rows
 * are delegated to the wrapped adapter with their view types shifted up by one. Header rows are
 * inflated here and cannot be selected.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rows of another adapter under section headers: a header row (the given layout, its
 * title in the given text view) comes before each run of items with the same section title.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {
    /**
     * Headers take type 0, so every type of the wrapped adapter is shifted by one in
     * getItemViewType and getViewTypeCount.
     */
    private static final int VIEW_TYPE_HEADER = 0;

    private final Context mContext;
    private final ListAdapter mAdapter;
    private final int mSectionHeaderLayoutId;
    private final int mSectionTitleTextViewId;
    private final Sectionizer<T> mSectionizer;
    /** For each row: the section title of a header row, or null for an item row. */
    private final List<String> mTitles = new ArrayList<>();
    /** For each row: the position of its item in the wrapped adapter, or -1 for a header. */
    private final List<Integer> mItemPositions = new ArrayList<>();

    public SimpleSectionAdapter(Context context, ListAdapter adapter, int sectionHeaderLayoutId,
                                int sectionTitleTextViewId, Sectionizer<T> sectionizer) {
        mContext = context;
        mAdapter = adapter;
        mSectionHeaderLayoutId = sectionHeaderLayoutId;
        mSectionTitleTextViewId = sectionTitleTextViewId;
        mSectionizer = sectionizer;
        // A change in the wrapped adapter goes through this class's override, so the rows are
        // rebuilt before list observers are told.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        findSections();
    }

    @SuppressWarnings("unchecked")
    private void findSections() {
        mTitles.clear();
        mItemPositions.clear();
        String last = null;
        // A header goes in before each run of equal titles, so the titles A, A, B, A give seven
        // rows: header A, two items, header B, one item, header A, one item.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String title = mSectionizer.getSectionTitleForItem((T) mAdapter.getItem(i));
            if (i == 0 || !title.equals(last)) {
                mTitles.add(title);
                mItemPositions.add(-1);
                last = title;
            }
            mTitles.add(null);
            mItemPositions.add(i);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The rows are rebuilt first, so observers asking for getCount already see the new layout.
        findSections();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The number of items plus the number of headers.
        return mItemPositions.size();
    }

    @Override
    public Object getItem(int position) {
        int item = mItemPositions.get(position);
        // A header row's item is its title string.
        return item < 0 ? mTitles.get(position) : mAdapter.getItem(item);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever headers move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int item = mItemPositions.get(position);
        return item < 0 ? VIEW_TYPE_HEADER : mAdapter.getItemViewType(item) + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked or selected.
        return mItemPositions.get(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int item = mItemPositions.get(position);
        if (item >= 0)
            return mAdapter.getView(item, convertView, parent);
        // A recycled view is reused as it is; because headers have their own view type, a list
        // hands back a header view here.
        View header = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mSectionHeaderLayoutId, parent, false);
        ((TextView) header.findViewById(mSectionTitleTextViewId)).setText(mTitles.get(position));
        return header;
    }
}
