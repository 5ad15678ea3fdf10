/*
 * Runs AutoUpdater.update against the local update server through check() and asserts the outcome
 * string the result callback got, what the request carried, which activity was started and which
 * analytics events arrived. Results do not reach analytics during the check itself: they show up
 * on a later update call or activity resume, which then empties the cache. Each test starts from
 * the shipped published.json on Wi-Fi, so state carried between checks inside one test, such as
 * the per-version ignore flag and how often a notice comes on mobile, is part of what is asserted.
 */
package com.lanvenor.autoupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvenor.autoupdater.notice.UpdateDialogActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest extends UpdaterTestBase {

  @Test public void newerVersionOpensDialogAndEventsReachAnalyticsOnNextUpdate() throws Exception {
    assertEquals("show 2", check());

    // The server keeps one line per request in arrival order, so the last line is the check just
    // made; its JSON body is matched here as plain substrings.
    String request = server.received().get(server.received().size() - 1);
    assertTrue(request, request.contains("\"packageName\":\"com.daldevan.tenyuan\""));
    assertTrue(request, request.contains("\"channelName\":\"official\""));
    assertTrue(request, request.contains("\"versionCode\":1"));
    Intent shown = shadowOf(app).getNextStartedActivity();
    assertEquals(UpdateDialogActivity.class.getName(), shown.getComponent().getClassName());
    assertTrue(shown.getStringExtra("VERSION_PROFILE").contains("\"VersionName\":\"1.1\""));
    // Nothing has reached analytics yet: the result is held until the next update call below.
    assertTrue(events.isEmpty());

    updater().update(activity);
    // The second update reports the held found-version events; the Ex event prints its args in key
    // order because updater() copies them into a TreeMap.
    assertEquals(Arrays.asList("VersionUpdateCheck", "NewVersionFounded",
        "NewVersionFoundedEx{versionCode=2, versionName=1.1}"), events);
  }

  @Test public void outcomesOfTheServersAnswers() throws Exception {
    // A published VersionCode of 1 equals the versionCode 1 the app sends, so nothing is newer.
    publish(entry("").replace("\"VersionCode\":2", "\"VersionCode\":1"));
    assertEquals("up to date", check()); // 204
    // An empty version list for the app's channel means nothing is published for it.
    publish("");
    assertEquals("unpublished", check()); // 404
    publish(entry("").replace("tenyuan-1.1.apk", "missing.apk"));
    assertEquals("error 260", check()); // 500: the listed file is gone
    // MarketArray is given as a string, not an array; the server still answers 200, as checked
    // next, so this error arises while the app reads the profile.
    publish(entry(",\"MarketArray\":\"com.android.vending\""));
    assertEquals("error 257", check()); // a profile the app can't read
    assertTrue(server.received().get(server.received().size() - 1).contains(" -> 200 "));
    // With no active network the check fails before any request, so the server's count stays the
    // same and no dialog is started.
    network(-1);
    int asked = server.received().size();
    assertEquals("error 259", check());
    assertEquals(asked, server.received().size());
    assertNull(shadowOf(app).getNextStartedActivity());

    // each outcome was cached; they reach the analytics callback on the next resume
    Robolectric.buildActivity(android.app.Activity.class).setup();
    assertTrue(events.toString(), events.containsAll(Arrays.asList("NoVersionFounded", "NoVersionPublished",
        "UpdateCheckErrorEx{ErrorCause=SERVER_ERROR}", "UpdateCheckErrorEx{ErrorCause=JSON_EXCEPTION}")));
    // Cleared so the next resume can be checked for new events alone.
    events.clear();
    Robolectric.buildActivity(android.app.Activity.class).setup().pause();
    assertTrue(events.isEmpty()); // the cache was cleared by the replay
  }

  /**
   * Traced expectations: on mobile in the default mode checks 1 and 2 are not shown, check 3 is
   * and check 4 is not; Wi-Fi-only never shows on mobile; all-network shows on mobile; Wi-Fi-only
   * shows on Wi-Fi.
   */
  @Test public void showRules() throws Exception {
    network(ConnectivityManager.TYPE_MOBILE);
    // preferring Wi-Fi, on mobile a notice comes once in every 2 checks, not on the first
    assertEquals("dont show 2", check());
    assertEquals("dont show 2", check());
    assertEquals("show 2", check());
    assertEquals("dont show 2", check());
    updater().setUpdateMode(AutoUpdater.UPDATE_MODE_WIFI_ONLY);
    assertEquals("dont show 2", check());
    assertEquals("dont show 2", check());
    updater().setUpdateMode(AutoUpdater.UPDATE_MODE_ALL_NETWORK);
    assertEquals("show 2", check());
    network(ConnectivityManager.TYPE_WIFI);
    updater().setUpdateMode(AutoUpdater.UPDATE_MODE_WIFI_ONLY);
    assertEquals("show 2", check());

    // Ignore silences that versionCode only
    app.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE).edit().putBoolean("DontShow2", true).commit();
    // The flag key is DontShow followed by the versionCode, so setting it for 2 silences version 2
    // while a published 3 below is shown again.
    assertEquals("dont show 2", check());
    publish(entry("").replace("\"VersionCode\":2", "\"VersionCode\":3"));
    assertEquals("show 3", check());
  }
}
