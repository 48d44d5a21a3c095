/*
 * Class constants for list and adapter views, cast through the raw type to fit the generic bounds;
 * the cast is unchecked.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

@SuppressWarnings("unchecked")
final class ViewConstants {
    static final Class<? extends AdapterView<ListAdapter>> LIST_ADAPTER_VIEW_CLASS = (Class) AbsListView.class;
    static final Class<? extends AdapterView<Adapter>> ADAPTER_VIEW_CLASS = (Class) AdapterView.class;
}
