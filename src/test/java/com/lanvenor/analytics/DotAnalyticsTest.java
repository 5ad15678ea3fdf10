/*
 * End-to-end Robolectric tests of the DotAnalytics tracker held in dot. Each test starts it,
 * drives one entry point (events, first-run identification, policy download, sessions and pages,
 * the alarm receiver, the JavaScript prompt bridge, crash and package monitoring) and then checks
 * what the collector received, the gzipped record files in app storage or the JSON kept in
 * preferences. Records are tab-separated lines, so the assertions pick fields by position, prefix
 * or suffix.
 */
package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lanvenor.analytics.utils.GzipFiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Collector;

/** One test per job of DotAnalytics, against the stand-in collector. */
@RunWith(RobolectricTestRunner.class)
public class DotAnalyticsTest extends DotTestBase {

  @Test public void eventsErrorsUvAndTimedEventsArePostedAsGzippedRecords() throws Exception {
    start();
    dot.trackEvent("CLICK", "label", 2);
    dot.trackError("LOAD_ERROR", "bad page", new IllegalStateException("boom"));
    dot.trackUV("DAILY");
    // DAILY is tracked twice, yet the records must hold it once.
    dot.trackUV("DAILY");
    // timeEvent starts timing READ; the 20 ms sleep sets a floor for the duration the later READ
    // record carries.
    dot.timeEvent("READ");
    Thread.sleep(20);
    dot.trackEvent("READ");

    assertTrue(posted("CLICK").endsWith("\tCLICK\t2\tcom.daldevan.tenyuan\t1.0\t1\tofficial\tlabel\tNULL"));
    assertTrue(posted("LOAD_ERROR").contains("\tbad page\t{\"StackTrace\":\"java.lang.IllegalStateException: boom"));
    String[] timed = posted("READ").split("\t");
    assertTrue(Long.parseLong(timed[15]) >= 20); // the duration instead of NULL
    assertTrue(posted("DAILY").startsWith(">"));
    // split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact count of
    // "\tDAILY\t" across all records, here 1.
    assertEquals(1, records().split("\tDAILY\t", -1).length - 1);

    // The first post to /records carries the batch headers: gzip content type, the SDK version,
    // policy version 0 with no policy set in this test, and the app's package name and id.
    Collector.Received post = collector.received("/records").get(0);
    assertEquals("application/gzip", post.headers.get("content-type"));
    assertEquals("1.6.1", post.headers.get("sdk-version"));
    assertEquals("0", post.headers.get("policy-version"));
    assertEquals(app.getPackageName(), post.headers.get("package-name"));
    assertEquals(dot.getAppId(), post.headers.get("appid"));
    // Once posted, the files counted by gzFiles(2) and gzFiles(0) must all be deleted.
    waitFor("posted files deleted", () -> gzFiles(2).length == 0 && gzFiles(0).length == 0);
  }

  /**
   * Two events in a row with nothing after must both be posted; the last must not wait for a later
   * event.
   */
  @Test public void eventsTrackedBackToBackAreEachPostedWithNothingTrackedAfter() throws Exception {
    start();
    dot.trackEvent("ALPHA", 2);
    dot.trackEvent("BETA", 2);
    waitFor("both posted", () -> records().contains("\tALPHA\t") && records().contains("\tBETA\t"));
    waitFor("posted files deleted", () -> gzFiles(2).length == 0);
  }

  @Test public void firstRunIdentifiesTheUserAndPostsTheUserInfo() throws Exception {
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // Set on the telephony shadow before start, so the first-run user info carries them.
    shadowOf(tm).setDeviceId("356938035643809");
    shadowOf(tm).setSubscriberId("460001234567890");
    start();

    // appId must match dot.getAppId() and begin with the package name plus an underscore, the form
    // AppIdProvider builds.
    JSONObject info = new JSONObject(collector.userInfos().get(0));
    assertEquals(0, info.getInt("purpose"));
    assertTrue(info.getString("appId").startsWith("com.daldevan.tenyuan_"));
    assertEquals(dot.getAppId(), info.getString("appId"));
    // The deviceId must end with the device id set on the shadow, after an underscore.
    assertTrue(info.getString("deviceId").endsWith("_356938035643809"));
    assertEquals("460001234567890", info.getJSONArray("subscriberList").get(0));
    assertTrue(info.getJSONObject("deftIdList").has("460001234567890")); // its value rests on the eMMC CID
    assertEquals("Android", info.getJSONObject("phoneInfo").getString("Os"));
    assertEquals("30820122", info.getString("signature"));
    assertTrue(posted("USER_INCREASE").contains("\t0\t")); // priority 0

    // The id flags are kept per package name inside the idInfo JSON preference.
    JSONObject ids = PrefsUtils.getJson(app, "idInfo");
    assertEquals("TRUE", ids.getString("com.daldevan.tenyuan_appIdOk"));
    assertEquals("TRUE", ids.getString("com.daldevan.tenyuan_deviceIdOk"));
    // The flag is cleared after the post completes, hence the wait.
    waitFor("flag cleared", () -> !PrefsUtils.getJson(app, "flag").getBoolean("userInfoNewlyChanged"));
  }

  @Test public void downloadedPolicyIsSavedAndSteersTheTracker() throws Exception {
    File served = File.createTempFile("policy", ".xml");
    // The served policy sets h to false, adds a header tag and gives version 7.
    Files.write(served.toPath(), "<policy><h>false</h><headerTag>STEERED</headerTag><policyVersion>7</policyVersion></policy>".getBytes());
    startCollector(served);
    start();
    // Triggers the policy load, then the test waits until IntegrationManager's policy reports h
    // false.
    dot.mEventTracker.scheduleLoadPolicy(0);
    waitFor("policy applied", () -> !IntegrationManager.getPolicy(app).h);

    // Exactly one request, the body saved as policy.xml in the files folder, and its version read
    // into policyVersion.
    assertEquals(1, collector.policyRequests());
    assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "policy.xml").toPath())).contains("STEERED"));
    assertEquals("7", IntegrationManager.policyVersion);
    // With this policy a record is still gzipped but nothing is posted: the post count is
    // unchanged a second later, and the record carries the header tag.
    int posts = collector.received().size();
    dot.trackEvent("UNSENT", 0);
    waitFor("record gzipped", () -> gzFiles(0).length == 1);
    Thread.sleep(1000);
    assertEquals(posts, collector.received().size());
    assertTrue(unzip(gzFiles(0)[0]).contains(" - STEERED\t"));
  }

  @Test public void sessionAndPageCallsGiveTheirEvents() throws Exception {
    // The policy gives period 300, and the leftover userSessions file holds session killed1, which
    // never ended, with period 100.
    policy("<sessionExpiredPeriod>300</sessionExpiredPeriod>");
    Files.write(new File(app.getFilesDir(), "userSessions").toPath(),
        "{\"sid\":\"killed1\",\"startTime\":1000,\"sessionExpiredPeriod\":100}".getBytes());
    start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    dot.sessionStart();
    dot.activityResume(activity, "home");
    dot.activityPause(activity);
    dot.sessionEnd();
    File sessions = new File(app.getFilesDir(), "userSessions");
    // The paused session is written off the main thread; endTime appearing in the file marks it
    // done.
    waitFor("session paused", () -> new String(Files.readAllBytes(sessions.toPath())).contains("\"endTime\""));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // Robolectric's clock: the expiry delay passes

    // The leftover session is reported as PREVIOUS_KILLED and as a SESSION_EVENT whose endTime
    // equals its startTime, 1000, with its own period 100; the new session's SESSION_EVENT carries
    // the policy's 300 and not killed1.
    assertTrue(posted("PREVIOUS_KILLED").contains("\"sessionId\":\"killed1\""));
    posted("SESSION_EVENT", "\"sessionId\":\"killed1\",\"startTime\":1000,\"endTime\":1000,\"expiredPeriod\":100");
    assertFalse(posted("SESSION_EVENT", "\"expiredPeriod\":300").contains("killed1"));
    assertTrue(posted("APPUP_EVENT").contains("\t0\t"));
    assertTrue(posted("PAGE_RESUME").contains("\"pagename\":\"home\""));
    assertTrue(posted("PAGE_PAUSE").contains("\"componentName\""));
  }

  @Test public void alarmReceiverRunsTheFlushesThePolicyLoadAndTheAliveTick() throws Exception {
    start();
    // Setting userInfoChanged makes the flush post the user info again, giving the second
    // userInfos entry awaited below.
    JSONObject flag = PrefsUtils.getJson(app, "flag").put("userInfoChanged", true);
    PrefsUtils.putJson(app, "flag", flag);
    // Three leftover logs, each gzipped into analytics-logs as 0_p0.gz to 0_p2.gz, model records
    // left from an earlier run that the flush must post.
    for (int prior = 0; prior < 3; prior++) {
      File dir = new File(app.getFilesDir(), "analytics-logs");
      File log = new File(dir, "left" + prior);
      try (FileOutputStream out = new FileOutputStream(log)) {
        out.write(("LEFT_OVER_" + prior + "\n").getBytes());
      }
      GzipFiles.gzipFile(log, new File(dir, "0_p" + prior + ".gz"), true);
    }
    // An alarm for another package and one with another action must both be ignored, so no policy
    // request is seen within half a second.
    alarm("ACTION_FLUSH_TRIGGER", "com.other.app", 4);
    alarm("OTHER_ACTION", app.getPackageName(), 4);
    Thread.sleep(500);
    assertEquals(0, collector.policyRequests());

    // Alarms with request codes 0 through 5; between them they must post the user info, load the
    // policy once, post the leftovers and send ALIVE_EVENT.
    for (int code = 0; code < 6; code++) {
      alarm("ACTION_FLUSH_TRIGGER", app.getPackageName(), code);
    }
    waitFor("fixed data posted", () -> collector.userInfos().size() == 2);
    waitFor("policy loaded", () -> collector.policyRequests() == 1);
    for (int prior = 0; prior < 3; prior++) {
      String text = "LEFT_OVER_" + prior;
      waitFor(text + " posted", () -> records().contains(text));
    }
    posted("ALIVE_EVENT");
  }

  /** The broadcast an alarm delivers to the manifest's AlarmReceiver */
  private void alarm(String action, String packageName, int code) {
    // setClass targets the receiver directly, the extras carry the request code and package it
    // checks, and the idle runs its onReceive on the main looper.
    app.sendBroadcast(new Intent(action).setClass(app, AlarmReceiver.class)
        .putExtra("requestCode", code).putExtra("packageName", packageName));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void pagePromptsBecomeEventsOtherPromptsReachTheAppsClient() throws Exception {
    start();
    List<String> appPrompts = new ArrayList<String>();
    WebView webView = new WebView(app);
    // The app's own client: prompts and file-chooser calls the bridge doesn't take must reach it.
    dot.registerJSInterface(webView, new WebChromeClient() {
      @Override public boolean onJsPrompt(WebView v, String url, String message, String value, JsPromptResult r) {
        appPrompts.add(message + "=" + value);
        return false;
      }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
        appPrompts.add("chooser");
        return true;
      }
    });
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    WebChromeClient client = shadowOf(webView).getWebChromeClient();
    List<Object> confirmed = new ArrayList<Object>();
    // Each prompt the bridge completes adds its result to confirmed, so the list size counts the
    // answered prompts.
    JsPromptResult result = new JsPromptResult(confirmed::add);

    // trackEv takes the event id as the value; trackEkv takes a JSON object whose id names the
    // event and whose other keys end the record, as JS_BUY shows.
    assertTrue(client.onJsPrompt(webView, "file:///page", "trackEv", "JS_CLICK", result));
    assertTrue(client.onJsPrompt(webView, "file:///page", "trackEkv", "{\"id\":\"JS_BUY\",\"item\":\"pen\"}", result));
    // Another message goes to the app's client, which returns false, and the wrapper returns that
    // false.
    assertFalse(client.onJsPrompt(webView, "file:///page", "ask", "name?", result));

    // Only the two tracking prompts were answered.
    assertEquals(2, confirmed.size());
    // The chooser call is forwarded and the app client's true comes back.
    assertTrue(client.onShowFileChooser(webView, null, null));
    assertEquals("[ask=name?, chooser]", appPrompts.toString());
    assertTrue(posted("JS_CLICK").endsWith("\tNULL\tNULL"));
    assertTrue(posted("JS_BUY").endsWith("\tNULL\t{\"item\":\"pen\"}"));
  }

  @Test public void withTheSwitchesOnCrashesAndPackageChangesBecomeEvents() throws Exception {
    // Both switches come from the policy.
    policy("<crashHandlerEnabled>true</crashHandlerEnabled><packageMonitorEnabled>true</packageMonitorEnabled>");
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<String> earlier = new ArrayList<String>();
    // Installed before start, this handler should receive the crash after the tracker; it waits up
    // to 5 s (100 × 50 ms) for the UNCAUGHT_EXCEPTION count and records message:count.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // a record queued before this runs is written meanwhile
      for (int i = 0; i < 100 && eventCount("UNCAUGHT_EXCEPTION") == 0; i++) {
        try { Thread.sleep(50); } catch (InterruptedException x) { break; }
      }
      earlier.add(e.getMessage() + ":" + eventCount("UNCAUGHT_EXCEPTION"));
    });
    try {
      start();
      Thread crashing = new Thread(() -> {
        throw new IllegalStateException("crash");
      });
      crashing.start();
      crashing.join();
      assertTrue(posted("UNCAUGHT_EXCEPTION").contains("java.lang.IllegalStateException: crash"));
      // "[crash:1]" shows this handler ran once and saw the count reach 1.
      assertEquals("[crash:1]", earlier.toString());
    } finally {
      // Restored even when an assertion fails, so later tests keep the runner's handler.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    // A package-added broadcast for another app must become a PACKAGE_ADDED event naming it.
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(posted("PACKAGE_ADDED").contains("\"packageName\":\"com.other.app\""));
  }

  /**
   * Counts come from the eventCount preference JSON; 0 when that JSON is missing or has no entry
   * for the name, since optLong defaults to 0.
   */
  private long eventCount(String name) {
    JSONObject counts = PrefsUtils.getJson(app, "eventCount");
    return counts == null ? 0 : counts.optLong(name);
  }

  /**
   * Inflates one gzip record file into a temporary file and returns its text as UTF-8.
   */
  static String unzip(File gz) throws Exception {
    File out = File.createTempFile("records", ".txt");
    try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.FileInputStream(gz))) {
      Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    return new String(Files.readAllBytes(out.toPath()), "UTF-8");
  }
}
