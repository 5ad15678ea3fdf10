/*
 * Holds a HistoryActivity but handles nothing; setting it as a view's listener still makes that
 * view clickable.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

class HistoryEmptyClickListener implements View.OnClickListener {
    final HistoryActivity activity;

    HistoryEmptyClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    // Consumes the click without any action.
    @Override
    public void onClick(View v) {
    }
}
