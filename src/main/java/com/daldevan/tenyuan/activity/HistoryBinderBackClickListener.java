/*
 * Forwards each debounced click to HistoryActivity.onClick with the clicked view, leaving it to
 * the activity to tell which control was pressed.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class HistoryBinderBackClickListener extends DebouncingOnClickListener {
    final HistoryActivity$$ViewBinder binder;
    final HistoryActivity activity;

    HistoryBinderBackClickListener(HistoryActivity$$ViewBinder binder, HistoryActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    @Override
    public void doClick(View v) {
        this.activity.onClick(v);
    }
}
