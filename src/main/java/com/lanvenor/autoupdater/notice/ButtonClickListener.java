package com.lanvenor.autoupdater.notice;

import android.content.SharedPreferences;
import android.view.View;

import com.lanvenor.autoupdater.events.EventsCache;

class ButtonClickListener implements View.OnClickListener {

        final int okId, cancelId, ignoreId;
        final UpdateDialogActivity activity;

        ButtonClickListener(UpdateDialogActivity activity, int id1, int id2, int id3){
            this.activity = activity;
            this.okId = id1;
            this.cancelId = id2;
            this.ignoreId = id3;
        }

        @Override
        public void onClick(View v) {
            activity.countDownTimer.cancel();
            if (v.getId() == okId) {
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
                final SharedPreferences.Editor editor = activity.getSharedPreferences("AutoUpdater", 0).edit();
                editor.putBoolean("DontShow" + activity.profile.versionCode(), true);
                editor.commit();
                EventsCache.saveEvent(activity.getApplicationContext(), "ButtonIgnore", null);
            }
            activity.finish();
        }
    }
