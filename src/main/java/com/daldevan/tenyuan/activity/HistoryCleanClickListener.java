/*
 * Shows a toast with the clean-success string, looked up through the activity's context when the
 * click happens; this listener does not delete anything itself.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

import com.daldevan.tenyuan.R;
import com.idotools.utils.ToastUtils;

class HistoryCleanClickListener implements View.OnClickListener {
    final HistoryActivity activity;

    HistoryCleanClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ToastUtils.show(activity.context, activity.context.getResources().getString(R.string.string_clean_success));
    }
}
