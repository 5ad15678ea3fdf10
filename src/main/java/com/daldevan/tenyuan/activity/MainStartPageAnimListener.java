/*
 * When its animator ends, hides id_iv_start_page with GONE, so the image no longer takes layout
 * space or receives touches once the animation is over.
 */
package com.daldevan.tenyuan.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class MainStartPageAnimListener extends AnimatorListenerAdapter {
    final MainActivity activity;

    MainStartPageAnimListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.id_iv_start_page.setVisibility(View.GONE);
    }
}
