/*
 * Handles clicks on the update dialog's OK, cancel and ignore buttons. It first stops the
 * auto-confirm countdown. OK then opens an installed market app or starts a direct download,
 * cancel only records an event, and ignore saves a per-version "don't show" flag. Every path
 * closes the activity. It reads the activity's profile, marketInfo and countDownTimer, so onCreate
 * must have set them before any click arrives.
 */
package com.lanvenor.autoupdater.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lanvenor.autoupdater.events.EventsCache;

class ButtonClickListener implements View.OnClickListener {

        final int okId, cancelId, ignoreId;
        final UpdateDialogActivity activity;

        ButtonClickListener(UpdateDialogActivity activity, int okId, int cancelId, int ignoreId){
            this.activity = activity;
            this.okId = okId;
            this.cancelId = cancelId;
            this.ignoreId = ignoreId;
        }

        @Override
        public void onClick(View v) {
            // Cancelling first keeps the timer's onFinish from clicking OK again after the user
            // has already chosen.
            activity.countDownTimer.cancel();
            if (v.getId() == okId) {
                // The market route needs both the profile's relay switch and an installed market
                // found by findMarket; otherwise the APK is downloaded directly.
                if (activity.profile.marketRelay() && activity.marketInfo != null) {
                    activity.openMarket(activity.marketInfo);
                    EventsCache.saveEvent(activity.getApplicationContext(), "ButtonOK", null);
                    EventsCache.saveEvent(activity.getApplicationContext(), "ButtonOKEx", new MarketClickParams(this));
                } else {
                    activity.startDownload(activity.profile.downloadUrl(), activity.profile.breakpointSupport());
                    EventsCache.saveEvent(activity.getApplicationContext(), "ButtonOK", null);
                    EventsCache.saveEvent(activity.getApplicationContext(), "ButtonOKEx", new DownloadClickParams(this));
                }
            } else if (v.getId() == cancelId) {
                EventsCache.saveEvent(activity.getApplicationContext(), "ButtonCancel", null);
            } else if (v.getId() == ignoreId) {
                final SharedPreferences.Editor editor = activity.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE).edit();
                // The key includes the version code, so with version 42 it becomes "DontShow42"
                // and ignoring hides only that version.
                editor.putBoolean("DontShow" + activity.profile.versionCode(), true);
                editor.commit();
                EventsCache.saveEvent(activity.getApplicationContext(), "ButtonIgnore", null);
            }
            // Reached by every branch, including an id that matches none of the three.
            activity.finish();
        }
    }
