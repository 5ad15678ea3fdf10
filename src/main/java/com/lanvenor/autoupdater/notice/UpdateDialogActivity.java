package com.lanvenor.autoupdater.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenor.autoupdater.util.AppInfoProvider;
import com.lanvenor.autoupdater.util.Logger;
import com.lanvenor.autoupdater.util.ResourceUtils;
import com.lanvenor.autoupdater.util.SizeFormatter;
import com.lanvenor.autoupdater.events.EventsCache;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.version.MarketResolver;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.ArrayList;

import org.json.JSONException;

public class UpdateDialogActivity extends Activity {

    CountDownTimer countDownTimer;
    VersionProfile profile;
    ResolveInfo marketInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "auto_update_dialog"));

        TextView textView = (TextView) findViewById(ResourceUtils.getViewId(this, "update_content"));

        int id1 = ResourceUtils.getViewId(this, "update_id_ok");
        int id2 = ResourceUtils.getViewId(this, "update_id_cancel");
        int id3 = ResourceUtils.getViewId(this, "update_id_ignore");
        Button b1 = (Button) findViewById(id1);
        Button b2 = (Button) findViewById(id2);
        Button b3 = (Button) findViewById(id3);
        String text = ResourceUtils.getString2(this, "UpdateNow");
        countDownTimer = new UpdateCountDownTimer(this, 6000, 500, b1, text);
        ButtonClickListener btnClickListener = new ButtonClickListener(this, id1, id2, id3);

        Intent intent = this.getIntent();
        if (!intent.hasExtra("VERSION_PROFILE")) {
            Logger.warn("AutoUpdater", "UpdateDialogActivity got a invalid intent.");
        } else {
            try {
                profile = new VersionProfile(intent.getStringExtra("VERSION_PROFILE"));
                marketInfo = findMarket(profile.marketArray());
                String update_text = getString(ResourceUtils.getStringId(this, "updateMessage"),
                        getString(ResourceUtils.getStringId(this, "appName"), AppInfoProvider.getAppName(this)),
                        getString(ResourceUtils.getStringId(this, "versionDownloadable"), profile.versionName()),
                        getString(ResourceUtils.getStringId(this, "sizeDownloadable"), SizeFormatter.formatSize(profile.packageSize())),
                        getString(ResourceUtils.getStringId(this, "releaseNotes"), profile.releaseNotes())
                        );
                textView.setText(update_text);
                b1.setOnClickListener(btnClickListener);
                b2.setOnClickListener(btnClickListener);
                b3.setOnClickListener(btnClickListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventsCache.saveEvent(this.getApplicationContext(), "ButtonShow", null);
            countDownTimer.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        countDownTimer.cancel();
        EventsCache.saveEvent(this.getApplicationContext(), "ButtonCancel", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

    // Returns the first installed market from the list, or null if none is installed
    private ResolveInfo findMarket(ArrayList<String> markets) {
        for (String s : markets) {
            if (AppInfoProvider.isPackageInstalled(this, s)) {
                return MarketResolver.resolve(this, s);
            }
        }
        return null;
    }

    void openMarket(ResolveInfo market) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setClassName(market.activityInfo.packageName, market.activityInfo.name);
        if (market.activityInfo.packageName.equals("com.oppo.market")) {
            goToMarket.setData(Uri.parse("oppomarket://details?packagename=" + this.getPackageName()));
        } else {
            goToMarket.setData(Uri.parse("market://details?id=" + this.getPackageName()));
        }
        this.startActivity(goToMarket);
    }

    final void startDownload(String downloadUrl, boolean b) {
        Intent downloadService = new Intent(this, DownloadManagerService.class);
        downloadService.setAction("ADD_TASK");
        downloadService.putExtra("BreakPointSupport", b);
        downloadService.putExtra("DownloadUrl", downloadUrl);
        downloadService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(downloadService);
    }

}
