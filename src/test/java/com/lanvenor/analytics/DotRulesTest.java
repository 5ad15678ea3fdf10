/*
 * Checks the delivery and bookkeeping rules of DotAnalytics end to end against the local
 * collector. Off Wi-Fi, priority 0 posts at once while priority 2 waits for its alarms, and a
 * policy with K 0 holds deferred records until Wi-Fi. A record file stays after a failed post and
 * goes after a successful one, a UV event counts once per day of the month, and the ids fall back
 * when the device reports none. Each test starts DotAnalytics through the base class, switches the
 * shadow network and fires the saved alarms by hand to step the scheduler.
 */
package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.lanvenor.analytics.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: priorities and Wi-Fi deferral, retries, the UV day, the id flags. */
@RunWith(RobolectricTestRunner.class)
public class DotRulesTest extends DotTestBase {

  @Test public void offWifiPriorityZeroGoesAtOnceOthersWaitForTheirAlarmsUpToTheDeferralLimit() throws Exception {
    start();
    network(ConnectivityManager.TYPE_MOBILE);
    dot.trackEvent("LATER", 2);
    dot.trackEvent("NOW", 0);
    posted("NOW");
    for (int deferral = 1; deferral <= 3; deferral++) { // the policy's M is 3: the fourth try sends
      // The pause gives the tracker time to post, so the absence check below means the record is
      // held and not merely unreached.
      Thread.sleep(500);
      assertFalse(records().contains("\tLATER\t"));
      // Exactly one p2 file means LATER is still queued on disk and has not been dropped.
      assertEquals(1, gzFiles(2).length);
      fireAlarm(2);
    }
    posted("LATER");
  }

  @Test public void withKZeroRecordsPastTheDeferralLimitWaitForWifi() throws Exception {
    // M 1 lets a single alarm use up the deferral limit, so K alone decides what happens after it.
    policy("<K>0</K><L>5</L><M>1</M>");
    start();
    network(ConnectivityManager.TYPE_MOBILE);
    dot.trackEvent("HELD", 2);
    Thread.sleep(500);
    fireAlarm(2); // deferred M times: K 0 holds it while off Wi-Fi
    Thread.sleep(500);
    assertFalse(records().contains("\tHELD\t"));
    assertEquals(1, gzFiles(2).length);
    network(ConnectivityManager.TYPE_WIFI);
    dot.trackEvent("ON_WIFI", 2);
    // Either name is enough, since once on Wi-Fi the held file and the new one may post in either
    // order.
    waitFor("sent on Wi-Fi", () -> records().contains("\tHELD\t") || records().contains("\tON_WIFI\t"));
  }

  @Test public void aRecordFileStaysAfterAFailedPostAndGoesAfterA200() throws Exception {
    // A path the collector answers with failure, so each post to it is counted under /missing and
    // not accepted.
    policy("<H>http://analytics.example:30002/missing</H>");
    start();
    dot.trackEvent("KEPT", 2);
    waitFor("failed posts", () -> collector.received("/missing").size() == 2); // USER_INCREASE's and KEPT's
    Thread.sleep(500);
    // The failed post left the p2 file that holds KEPT in place.
    assertEquals(1, gzFiles(2).length);

    dot.mEventTracker.scheduleLoadPolicy(0); // the served policy names the right endpoint
    // Waiting for the new H makes the retry below post to the served endpoint rather than the
    // failing one.
    waitFor("policy refreshed", () -> IntegrationManager.getPolicy(app).H.endsWith("/records"));
    fireAlarm(2); // the retry alarm the failure set
    waitFor("file posted and deleted", () -> gzFiles(2).length == 0);
    assertTrue(records().contains("\tKEPT\t"));
  }

  @Test public void uvEventsAreTrackedOncePerDayOfTheMonth() throws Exception {
    start();
    dot.trackUV("UV");
    dot.trackUV("UV");
    drainTracker();
    assertEquals(1, PrefsUtils.getJson(app, "eventCount").getLong("UV"));

    // Gives a day in 1..28 that differs from today: day 10 gives 11, day 28 gives 1 and day 31
    // gives 4.
    int otherDay = DateUtils.getDayOfMonthLocal() % 28 + 1;
    PrefsUtils.putJson(app, "UVDay", new JSONObject().put("UV", otherDay));
    dot.trackUV("UV");
    drainTracker();
    assertEquals(2, PrefsUtils.getJson(app, "eventCount").getLong("UV"));
    // The second count also rewrote the stored day to today.
    assertEquals(DateUtils.getDayOfMonthLocal(), PrefsUtils.getJson(app, "UVDay").getInt("UV"));
  }

  @Test public void unavailableDeviceAndDefaultIdsFallBackToTheAppIdAndStayUnflagged() throws Exception {
    start(); // the device reports no IMEI or IMSI
    // The first user info, posted while start waited.
    JSONObject info = new JSONObject(collector.userInfos().get(0));
    String appId = info.getString("appId");
    assertEquals(appId, info.getString("deviceId"));
    assertEquals(appId, info.getJSONObject("deftIdList").getString("000000000000000"));
    JSONObject ids = PrefsUtils.getJson(app, "idInfo");
    assertEquals("TRUE", ids.getString("com.daldevan.tenyuan_appIdOk"));
    assertFalse(ids.has("com.daldevan.tenyuan_deviceIdOk"));
    assertFalse(ids.has("com.daldevan.tenyuan_000000000000000_defaultIdOk"));
    // getDeviceId gives the same fallback as the posted user info.
    assertEquals(appId, dot.getDeviceId());
  }
}
