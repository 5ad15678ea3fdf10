/*
 * Hands the view to MainActivity.onClick, which picks the action; ButterKnife's debounce state is
 * shared by every DebouncingOnClickListener, so one click briefly blocks clicks on the other bound
 * controls.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click forwarder for the main activity's back control.
 */
class MainBinderBackClickListener extends DebouncingOnClickListener {
    final MainActivity$$ViewBinder binder;
    final MainActivity activity;

    MainBinderBackClickListener(MainActivity$$ViewBinder binder, MainActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.onClick(view);
    }
}
