/*
 * Checks the ways a found version reaches the user: the update dialog with its counting-down OK
 * button, its Cancel, back and Ignore exits, a notification when the profile sets Notification,
 * and a market link when MarketRelay is set. Each test publishes its profile, expects "show 2"
 * from check(), then acts on the dialog or notification and asserts which service or activity was
 * started next. A started download is recognised as an ADD_TASK intent carrying the APK URL and
 * the break-point flag.
 */
package com.lanvenor.autoupdater.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenor.autoupdater.UpdaterTestBase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest extends UpdaterTestBase {

  /** The dialog AutoUpdater opens for the published version */
  private UpdateDialogActivity dialog() throws Exception {
    // Built from the very intent AutoUpdater started, so its extras hold the published version
    // profile.
    assertEquals("show 2", check());
    Intent intent = shadowOf(app).getNextStartedActivity();
    return Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
  }

  private Button button(UpdateDialogActivity d, String id) {
    // Ids are looked up by name at run time.
    return (Button) d.findViewById(d.getResources().getIdentifier(id, "id", d.getPackageName()));
  }

  private void assertDownloadStarted() {
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals("ADD_TASK", service.getAction());
    assertEquals("http://update.example:30001/apk/tenyuan-1.1.apk", service.getStringExtra("DownloadUrl"));
    assertTrue(service.getBooleanExtra("BreakPointSupport", false));
  }

  @Test public void dialogShowsTheVersionAndOkStartsTheDownload() throws Exception {
    UpdateDialogActivity d = dialog();
    TextView text = (TextView) d.findViewById(d.getResources().getIdentifier("update_content", "id", d.getPackageName()));
    // This test publishes nothing, so the notes come from the shipped published.json, not from
    // entry().
    assertEquals("Tenyuan version 1.1 (11.8KB)\nWhat's new: Faster page loading and a smoother night mode.",
        text.getText().toString());
    // 1.6 s into the countdown the label reads 4s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertEquals("Update now 4s", button(d, "update_id_ok").getText().toString());

    button(d, "update_id_ok").performClick();
    assertDownloadStarted();
    assertTrue(d.isFinishing());
  }

  @Test public void okConfirmsByItselfAndIgnoreCancelBackClose() throws Exception {
    UpdateDialogActivity d = dialog();
    // Seven seconds outlasts the countdown, so OK fires without a click.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertDownloadStarted();
    assertTrue(d.isFinishing());

    // Rotated: only the new dialog's countdown confirms.
    assertEquals("show 2", check());
    // recreate() replaces the dialog; only one ADD_TASK follows, so the replaced dialog's
    // countdown does not also fire.
    Robolectric.buildActivity(UpdateDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().recreate();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertDownloadStarted();
    assertNull(shadowOf(app).getNextStartedService());

    d = dialog();
    button(d, "update_id_cancel").performClick();
    assertTrue(d.isFinishing());
    d = dialog();
    d.onBackPressed();
    assertTrue(d.isFinishing());
    // Idling past the countdown after Cancel and back shows neither exit left a timer that starts
    // the download.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertNull(shadowOf(app).getNextStartedService()); // no countdown left running

    d = dialog();
    // Ignore sets the per-version flag, so later checks of version 2 report dont show and start
    // nothing.
    button(d, "update_id_ignore").performClick();
    assertTrue(d.isFinishing());
    assertEquals("dont show 2", check());
    assertEquals("dont show 2", check());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void notificationCarriesTheTextsAndItsTapStartsTheDownload() throws Exception {
    // With Notification set, a notification with id 0 is posted instead of the dialog.
    publish(entry(",\"Notification\":true"));
    assertEquals("show 2", check());
    assertNull(shadowOf(app).getNextStartedActivity());
    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    assertEquals("New version available", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("version 1.1 (11.8KB)"));
    // Here the notes come from entry(), unlike in the dialog test.
    assertEquals("What's new: Notes", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    n.contentIntent.send();
    assertDownloadStarted();
  }

  @Test public void marketRelayOpensTheFirstInstalledMarket() throws Exception {
    // The first listed package is never installed, so the first installed market is the second
    // entry.
    publish(entry(",\"MarketRelay\":true,\"MarketArray\":[\"com.absent.market\",\"com.android.vending\"]"));
    PackageInfo market = new PackageInfo();
    market.packageName = "com.android.vending";
    shadowOf(app.getPackageManager()).installPackage(market);
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.daldevan.tenyuan"));
    link.setPackage("com.android.vending");
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.vending";
    info.activityInfo.name = "com.android.vending.AssetBrowserActivity";
    // Registers an activity for the market link so the package manager can resolve it.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(link, info);

    UpdateDialogActivity d = dialog();
    button(d, "update_id_ok").performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals("com.android.vending.AssetBrowserActivity", opened.getComponent().getClassName());
    assertEquals("market://details?id=com.daldevan.tenyuan", opened.getDataString());
    // Going to the market replaces the download: no service is started.
    assertNull(shadowOf(app).getNextStartedService());

    publish(entry(",\"Notification\":true,\"MarketRelay\":true,\"MarketArray\":[\"com.android.vending\"]"));
    // Empties the AutoUpdater preferences before the notification variant is checked.
    app.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE).edit().clear().commit();
    assertEquals("show 2", check());
    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent.send();
    // The notification's tap opens the same market activity as the dialog's OK.
    assertEquals(opened.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
  }
}
