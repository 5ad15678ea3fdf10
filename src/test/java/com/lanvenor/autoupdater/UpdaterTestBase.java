/*
 * Shared setup for the Robolectric tests: one update server per test class on port 30001, serving
 * a temp folder with a copy of the shipped APK and a published.json that each test resets or
 * rewrites. check() runs AutoUpdater.update with a result callback that records the outcome as a
 * short string, pumping the main looper until one arrives, while updater() attaches an analytics
 * callback that appends each event to events. network() sets what ConnectivityManager reports, so
 * tests can switch between Wi-Fi, mobile and no network between checks.
 */
package com.lanvenor.autoupdater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanvenor.autoupdater.checker.UpdateResultCallback;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.UpdateServer;

/** Runs the stand-in update server on 127.0.0.1:30001 over a copy of stubs/update-server. */
public abstract class UpdaterTestBase {
  /**
   * A relative path, resolved against the working directory.
   */
  public static final File SHIPPED = new File("stubs/update-server");
  /**
   * The folder the server serves; publish() rewrites its published.json while the server keeps
   * running.
   */
  protected static File dir;
  protected static UpdateServer server;
  protected final Application app = RuntimeEnvironment.getApplication();
  /** Events that reached the AnalyticsCallback, "title" or "title{args}" */
  protected final List<String> events = new ArrayList<String>();
  /**
   * Cleared by each check(), which returns only the first entry.
   */
  protected final List<String> results = new ArrayList<String>();
  protected Activity activity;

  @BeforeClass public static void startServer() throws Exception {
    dir = Files.createTempDirectory("update-server").toFile();
    new File(dir, "apk").mkdir();
    Files.copy(new File(SHIPPED, "apk/tenyuan-1.1.apk").toPath(), new File(dir, "apk/tenyuan-1.1.apk").toPath());
    // Retries the bind once a second; the 62nd failure (i reaching 61, the first value above 60)
    // rethrows the BindException, so the wait is about a minute.
    for (int i = 0; server == null; i++) {
      try {
        server = UpdateServer.start(30001, dir);
      } catch (BindException e) { // another run holds the port: wait for it
        if (i > 60) throw e;
        Thread.sleep(1000);
      }
    }
  }

  @AfterClass public static void stopServer() {
    server.stop();
    // Nulling the field lets the next test class's startServer loop bind again.
    server = null;
  }

  @Before public void setUpNetworkAndData() throws Exception {
    // Restores the shipped listing, since tests publish over it; the APK copy is made once per
    // class.
    Files.copy(new File(SHIPPED, "published.json").toPath(), new File(dir, "published.json").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    network(ConnectivityManager.TYPE_WIFI);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** The active network: a connected one of that type, or none for -1 */
  protected void network(int type) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The type is a ConnectivityManager constant such as TYPE_WIFI or TYPE_MOBILE; any negative
    // type leaves no active network.
    shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Publishes these entries for the app's package and channel */
  protected static void publish(String entries) throws Exception {
    // Replaces the whole file, so any package or channel left out is unpublished; publish("")
    // gives an empty version list.
    Files.write(new File(dir, "published.json").toPath(),
        ("{\"com.daldevan.tenyuan\":{\"official\":[" + entries + "]}}").getBytes("UTF-8"));
  }

  /**
   * extra is pasted just before the closing brace, so it must begin with a comma; "" gives the
   * plain version-2 entry.
   */
  protected static String entry(String extra) {
    return "{\"VersionCode\":2,\"VersionName\":\"1.1\",\"ReleaseNotes\":\"Notes\",\"Apk\":\"tenyuan-1.1.apk\","
        + "\"BreakPointSupport\":true" + extra + "}";
  }

  protected AutoUpdater updater() {
    // Each call passes a fresh analytics callback that writes into this test's events list.
    return AutoUpdater.getInstance(activity, new AutoUpdater.AnalyticsCallback() {
      public void capture(Context context, String event) {
        events.add(event);
      }

      public void capture(Context context, String event, Map<String, String> args) {
        // The TreeMap sorts args by key, so expected strings such as {versionCode=2,
        // versionName=1.1} do not depend on the map's own order.
        events.add(event + new java.util.TreeMap<String, String>(args));
      }
    });
  }

  /** Runs AutoUpdater.update as the app does and returns the outcome its result callback got */
  protected String check() throws Exception {
    results.clear();
    updater().update(activity, new UpdateResultCallback() {
      public void foundUpdateAndShowIt(VersionProfile p) {
        results.add("show " + p.versionCode());
      }

      public void foundUpdateAndDontShowIt(VersionProfile p) {
        results.add("dont show " + p.versionCode());
      }

      public void returnUpToDate() {
        results.add("up to date");
      }

      public void returnUnpublished() {
        results.add("unpublished");
      }

      public void returnError(int error) {
        results.add("error " + error);
      }
    });
    // The result arrives asynchronously, so the main looper is pumped until a callback has run.
    until(() -> !results.isEmpty());
    return results.get(0);
  }

  /** Runs the main looper until the condition holds (10 s at most) */
  public static void until(Callable<Boolean> condition) throws Exception {
    // The deadline is tested after each failed condition, so a callback that never comes fails
    // with "timed out" after about 10 s.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // idle() runs the main-looper tasks already due; the sleep gives background work time to
      // post its result.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
