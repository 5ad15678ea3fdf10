package com.daldevan.tenyuan.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Same forwarding as HistoryBinderBackClickListener, kept as a separate instance for the clean
 * control.
 */
class HistoryBinderCleanClickListener extends DebouncingOnClickListener {
    final HistoryActivity$$ViewBinder binder;
    final HistoryActivity activity;

    /**
     * Created in bind; InnerUnbinder sets the clean view's listener to null, releasing this
     * instance.
     */
    HistoryBinderCleanClickListener(HistoryActivity$$ViewBinder binder, HistoryActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    @Override
    public void doClick(View v) {
        // Every view sharing this listener reaches the same onClick, which must tell views apart
        // by id.
        this.activity.onClick(v);
    }
}
