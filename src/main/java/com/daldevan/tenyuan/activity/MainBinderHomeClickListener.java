/*
 * Sends the clicked view to MainActivity.onClick, the same target as the other main forwarders;
 * ButterKnife's shared debounce in the base class filters out rapid repeat taps.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click forwarder for the main activity's home control.
 */
class MainBinderHomeClickListener extends DebouncingOnClickListener {
    final MainActivity$$ViewBinder binder;
    final MainActivity activity;

    MainBinderHomeClickListener(MainActivity$$ViewBinder binder, MainActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.onClick(view);
    }
}
