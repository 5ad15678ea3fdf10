/*
 * Provides the device and server setup shared by the DotAnalytics tests. Before each test it
 * clears a static in PrefsUtils, grants permissions, gives the package a signature, puts the
 * shadow device on Wi-Fi and starts a Collector on the default policy, which it stops afterwards.
 * Helpers let a test write a policy file, start DotAnalytics and wait for its first user info, and
 * poll any condition for up to 15 seconds. Others find posted records by event name, wait for the
 * tracker to work through its queue, list record files by priority and fire a scheduled alarm by
 * its request code.
 */
package com.lanvenor.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Collector;

/** Plays the installer and the device (permissions, signature, network) and runs the stand-in collector. */
public abstract class DotTestBase {
  protected final Application app = RuntimeEnvironment.getApplication();
  protected Collector collector;
  protected DotAnalytics dot;

  @Before public void setUpDevice() throws Exception {
    Field identity = PrefsUtils.class.getDeclaredField("identity"); // static: would outlive the test's app
    identity.setAccessible(true);
    // Setting it to null keeps each test from starting with a value left by the previous one.
    identity.set(null, null);
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature("30820122")};
    // Every test begins on Wi-Fi; network switches the active network later.
    network(ConnectivityManager.TYPE_WIFI);
    startCollector(new File("stubs/collector/policy.xml"));
  }

  @After public void stopCollector() {
    if (collector != null) collector.stop();
  }

  protected void startCollector(File policy) throws Exception {
    if (collector != null) collector.stop();
    // Retries once a second; the attempt with i at 181, the 182nd, rethrows, about three minutes
    // in.
    for (int i = 0; ; i++) {
      try {
        collector = Collector.start(policy, null);
        return;
      } catch (BindException e) { // another run holds the port: wait for it
        if (i > 180) throw e;
        Thread.sleep(1000);
      }
    }
  }

  protected void network(int type) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Replaces the active network with a connected one of the given type, so only the type differs
    // between calls.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** A policy.xml in the files dir, as a download leaves it; init loads it */
  protected File policy(String elements) throws Exception {
    // Overwrites any earlier policy file, so the last call before start wins.
    File file = new File(app.getFilesDir(), "policy.xml");
    Files.write(file.toPath(), ("<policy>" + elements + "</policy>").getBytes("UTF-8"));
    return file;
  }

  /** DotAnalytics as the app gets it; returns once the first run has posted its user info */
  protected DotAnalytics start() throws Exception {
    dot = DotAnalytics.getInstance(app);
    waitFor("user info posted", () -> collector.userInfos().size() > 0);
    return dot;
  }

  protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // The deadline is 15 s from the call; a condition already true returns without sleeping.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      // Fails the test instead of looping past the deadline.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  protected String records() {
    // Concatenates every record body received so far; line splits the result on newlines.
    return String.join("", collector.records());
  }

  /** The posted record of that event name holding those parts */
  protected String posted(String name, String... parts) throws Exception {
    // line runs again after the wait because waitFor does not hand back the condition's value.
    waitFor(name + " posted", () -> line(name, parts) != null);
    return line(name, parts);
  }

  private String line(String name, String... parts) {
    // The label lets a missing part skip straight to the next record line.
    lines:
    for (String line : records().split("\n")) {
      // The tabs around the name keep NOW from matching inside a longer name such as NOWHERE.
      if (!line.contains("\t" + name + "\t")) continue;
      for (String part : parts) {
        if (!line.contains(part)) continue lines;
      }
      return line;
    }
    return null;
  }

  /** Waits until the tracker has handled everything queued so far */
  protected void drainTracker() throws Exception {
    // A name unique to this call, so a count left by an earlier sync cannot satisfy the wait.
    String sync = "SYNC" + System.nanoTime();
    dot.trackEvent(sync, 2);
    // This relies on the tracker handling events in order: once this one is counted, each event
    // queued before it has been handled.
    waitFor("tracker idle", () -> PrefsUtils.getJson(app, "eventCount").has(sync));
  }

  protected File[] gzFiles(int prior) {
    // Priority 2 files end in p2.gz; listFiles gives null while the directory does not exist yet,
    // hence the empty array below.
    File[] files = new File(app.getFilesDir(), "analytics-logs").listFiles((d, n) -> n.endsWith("p" + prior + ".gz"));
    return files == null ? new File[0] : files;
  }

  /** Fires the alarm EventPoster set for that request code, as AlarmManager would */
  protected void fireAlarm(int requestCode) throws Exception {
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
      PendingIntent operation = alarm.operation;
      // Alarms are matched by the requestCode extra of the saved intent, with -1 when it is
      // absent, so an alarm without the extra never matches.
      if (shadowOf(operation).getSavedIntent().getIntExtra("requestCode", -1) == requestCode) {
        operation.send();
        // Idles the main looper so the work the send posted there runs before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first matching alarm fires.
        return;
      }
    }
    throw new AssertionError("no alarm set for request code " + requestCode);
  }
}
