/*
 * Shows the update prompt described by a JSON version profile passed in the intent. onCreate
 * parses the profile, picks an installed market and fills the message text. It wires one shared
 * ButtonClickListener to the three buttons and then starts a countdown that presses OK on its own.
 * The listener later calls back into openMarket or startDownload and reads the fields below. Back
 * presses and destruction stop the countdown.
 */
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

    /**
     * Shared with ButtonClickListener, which cancels it on any click; created before the intent is
     * checked, so it is non-null in onBackPressed and onDestroy.
     */
    CountDownTimer countDownTimer;
    /**
     * Stays null if the intent lacks the profile extra or parsing throws.
     */
    VersionProfile profile;
    /**
     * Null when no market listed in the profile is installed, which sends OK clicks to the
     * direct-download path.
     */
    ResolveInfo marketInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "auto_update_dialog"));

        TextView textView = (TextView) findViewById(ResourceUtils.getViewId(this, "update_content"));

        int okId = ResourceUtils.getViewId(this, "update_id_ok");
        int cancelId = ResourceUtils.getViewId(this, "update_id_cancel");
        int ignoreId = ResourceUtils.getViewId(this, "update_id_ignore");
        Button okButton = (Button) findViewById(okId);
        Button cancelButton = (Button) findViewById(cancelId);
        Button ignoreButton = (Button) findViewById(ignoreId);
        String text = ResourceUtils.getStringValue(this, "UpdateNow");
        // Six seconds counted at half-second ticks, so the label steps through 5s, 4s and so on
        // before OK is pressed automatically.
        countDownTimer = new UpdateCountDownTimer(this, 6000, 500, okButton, text);
        ButtonClickListener btnClickListener = new ButtonClickListener(this, okId, cancelId, ignoreId);

        Intent intent = this.getIntent();
        // Without the profile extra, no listeners are set and the countdown never starts.
        if (!intent.hasExtra("VERSION_PROFILE")) {
            Logger.warn("AutoUpdater", "UpdateDialogActivity got a invalid intent.");
        } else {
            try {
                profile = new VersionProfile(intent.getStringExtra("VERSION_PROFILE"));
                // The profile's list order sets market priority.
                marketInfo = findMarket(profile.marketArray());
                // The four formatted parts fill the placeholders of the updateMessage string: app
                // name, version, human-readable size and release notes.
                String update_text = getString(ResourceUtils.getStringId(this, "updateMessage"),
                        getString(ResourceUtils.getStringId(this, "appName"), AppInfoProvider.getAppName(this)),
                        getString(ResourceUtils.getStringId(this, "versionDownloadable"), profile.versionName()),
                        getString(ResourceUtils.getStringId(this, "sizeDownloadable"), SizeFormatter.formatSize(profile.packageSize())),
                        getString(ResourceUtils.getStringId(this, "releaseNotes"), profile.releaseNotes())
                        );
                textView.setText(update_text);
                okButton.setOnClickListener(btnClickListener);
                cancelButton.setOnClickListener(btnClickListener);
                ignoreButton.setOnClickListener(btnClickListener);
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
        // Stops the countdown so it cannot press OK after the dialog is dismissed.
        countDownTimer.cancel();
        EventsCache.saveEvent(this.getApplicationContext(), "ButtonCancel", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks from touching the button of a destroyed activity.
        countDownTimer.cancel();
    }

    // Returns the first installed market from the list, or null if none is installed
    private ResolveInfo findMarket(ArrayList<String> markets) {
        for (String s : markets) {
            if (AppInfoProvider.isPackageInstalled(this, s)) {
                // Only the first installed entry is resolved; later entries are not examined.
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

    /**
     * Hands the download to DownloadManagerService as an ADD_TASK request carrying the URL and
     * whether resuming a broken download is allowed.
     */
    final void startDownload(String downloadUrl, boolean breakPointSupport) {
        Intent downloadService = new Intent(this, DownloadManagerService.class);
        downloadService.setAction("ADD_TASK");
        downloadService.putExtra("BreakPointSupport", breakPointSupport);
        downloadService.putExtra("DownloadUrl", downloadUrl);
        downloadService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(downloadService);
    }

}
