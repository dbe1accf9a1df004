package com.ralsaren.android.view;

/**
 * Tells SimpleSectionAdapter under which section title an item is listed.
 */
public interface Sectionizer<T> {
    /**
     * Consecutive items with equal titles share one header. A null title fails on any item after
     * the first.
     */
    String getSectionTitleForItem(T item);
}
