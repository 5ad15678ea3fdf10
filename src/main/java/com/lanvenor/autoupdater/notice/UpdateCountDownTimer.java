/*
 * Counts down on the dialog's OK button, rewriting its label with the remaining whole seconds on
 * each tick. When time runs out it clicks the button itself, so the dialog confirms on its own
 * unless the timer is cancelled first.
 */
package com.lanvenor.autoupdater.notice;

import android.os.CountDownTimer;
import android.widget.Button;

class UpdateCountDownTimer extends CountDownTimer{

    final Button button;
    final String label;
    final UpdateDialogActivity activity;

    UpdateCountDownTimer(UpdateDialogActivity activity, long millisInFuture, long countDownInterval, Button btnToClick, String label) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.button = btnToClick;
        this.label = label;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so with 5500 ms left the button reads the label followed by
        // "5s".
        button.setText(label + millisUntilFinished / 1000 + "s");
    }

    // Confirms automatically when the countdown runs out
    @Override
    public void onFinish() {
        button.performClick();
    }
}
