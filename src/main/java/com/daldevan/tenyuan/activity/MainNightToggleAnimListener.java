/*
 * When its animator ends, sets the activity's nightToggle.state to 0 and restores iv_night_toogle
 * to full alpha and scale before hiding it, so a later run starts from an unaltered view, then
 * calls onNightToggleFinished.
 */
package com.daldevan.tenyuan.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class MainNightToggleAnimListener extends AnimatorListenerAdapter {
    final MainActivity activity;

    MainNightToggleAnimListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.nightToggle.state = 0;
        activity.iv_night_toogle.setAlpha(1F);
        activity.iv_night_toogle.setScaleX(1F);
        activity.iv_night_toogle.setScaleY(1F);
        activity.iv_night_toogle.setVisibility(View.GONE);
        activity.onNightToggleFinished();
    }
}
