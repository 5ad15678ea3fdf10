/*
 * Drives DownloadManagerService with ADD_TASK intents like the ones the update dialog sends,
 * checking the downloaded file, the install intent, the progress notification, the task table and
 * the cached events. start() calls onStartCommand directly, and runUntilStarted() pumps the main
 * looper one task at a time so each notification text in between is recorded in seen. The cases
 * are a fresh download, a resume from a partial file listed in TaskDao, and a failed download
 * whose notification starts the task again.
 */
package com.lanvenor.autoupdater.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvenor.autoupdater.UpdaterTestBase;
import com.lanvenor.autoupdater.db.TaskDao;
import com.lanvenor.autoupdater.db.model.DownloadInfo;
import com.lanvenor.autoupdater.events.EventsCache;
import com.lanvenor.autoupdater.util.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServiceTest extends UpdaterTestBase {
  /**
   * Requests for this URL reach the local server, as the request counts and the Range line checked
   * below show.
   */
  private static final String URL = "http://update.example:30001/apk/tenyuan-1.1.apk";
  /**
   * The downloaded file is expected under the name-based UUID of the APK's file name, which lets
   * the tests find it and seed a partial copy.
   */
  private static final String FILE = UUID.nameUUIDFromBytes("tenyuan-1.1.apk".getBytes()).toString();
  /**
   * Notification texts in the order runUntilStarted saw them, repeats included.
   */
  private final List<String> seen = new ArrayList<String>();

  private Intent addTask(String url, boolean breakPoint) {
    Intent intent = new Intent(app, DownloadManagerService.class).setAction("ADD_TASK");
    return intent.putExtra("DownloadUrl", url).putExtra("BreakPointSupport", breakPoint);
  }

  /** Starts the service without running the main looper, so each of its messages is seen */
  private void start(Intent intent) {
    // buildService().create() does not deliver a command, so onStartCommand is called by hand with
    // start id 1.
    Robolectric.buildService(DownloadManagerService.class, intent).create().get().onStartCommand(intent, 0, 1);
  }

  private Notification notification() {
    // Id 0 is the one the tests expect the service to post under; null once it has been cancelled.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
  }

  /** Runs the main looper task by task, noting each notification text, until an activity is started */
  private Intent runUntilStarted() throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + 10000;
    Intent started;
    // Stops at the first started activity, the install intent, or after 10 s, when it returns
    // null.
    while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
      if (looper.isIdle()) {
        Thread.sleep(5);
      } else {
        // The notification is read after every single task, so successive progress texts are not
        // merged between reads.
        looper.runOneTask();
        if (notification() != null) seen.add(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      }
    }
    return started;
  }

  private void assertInstalled(Intent install) throws Exception {
    // Checks the intent opens the downloaded file as an APK and that its bytes match the shipped
    // APK exactly.
    File apk = new File(StorageUtils.getDownloadDir(app), FILE);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(apk.getPath(), install.getData().getPath());
    assertArrayEquals(Files.readAllBytes(new File(SHIPPED, "apk/tenyuan-1.1.apk").toPath()), Files.readAllBytes(apk.toPath()));
  }

  @Test public void addTaskDownloadsWithProgressAndInstalls() throws Exception {
    // the download the update dialog's OK asks for
    assertEquals("show 2", check());
    // Builds the dialog from the intent check() started and clicks OK, which starts the service;
    // that intent is then delivered by hand.
    Robolectric.buildActivity(com.lanvenor.autoupdater.notice.UpdateDialogActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get().findViewById(
        app.getResources().getIdentifier("update_id_ok", "id", app.getPackageName())).performClick();
    Intent ok = shadowOf(app).getNextStartedService();
    DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class, ok).create().get();
    service.onStartCommand(ok, 0, 1);
    service.onStartCommand(ok, 0, 2); // asked again while it runs: that download goes on alone

    assertInstalled(runUntilStarted());
    // Only APK GETs are counted, because the update check also made a request; two starts gave one
    // download.
    assertEquals(1, server.received().stream().filter(line -> line.startsWith("GET /apk/")).count());
    // The first text, 0%, comes before any bytes are counted.
    assertEquals("Downloading… 0%", seen.get(0));
    assertTrue(seen.toString(), seen.contains("Downloading… 100%"));
    assertNull(notification()); // cancelled once done
    // The finished task's row is removed from the table.
    assertTrue(new TaskDao(app).getAllTasks().isEmpty());
    assertTrue(EventsCache.loadEvents(app).toString().contains("DownloadSuccessful"));

    // asked again, the finished file is installed at once
    int requests = server.received().size();
    // The complete file already exists, so the install intent is started within onStartCommand,
    // without running the looper or asking the server.
    start(addTask(URL, true));
    assertInstalled(shadowOf(app).getNextStartedActivity());
    assertEquals(requests, server.received().size());
  }

  @Test public void resumesFromTheSavedProgressWithARangeRequest() throws Exception {
    File dir = StorageUtils.getDownloadDir(app);
    byte[] whole = Files.readAllBytes(new File(SHIPPED, "apk/tenyuan-1.1.apk").toPath());
    // Seeds a 5000-byte prefix of the APK and a task row with downloadedSize 5000, as an
    // interrupted run would leave them.
    Files.write(new File(dir, FILE).toPath(), Arrays.copyOf(whole, 5000));
    DownloadInfo info = new DownloadInfo();
    info.setPackageName("com.daldevan.tenyuan");
    info.setTaskId(FILE);
    info.setFileName(FILE);
    info.setFilePath(dir + "/" + FILE);
    info.setUrl(URL);
    info.setTotalSize(whole.length);
    info.setDownloadedSize(5000);
    new TaskDao(app).saveTask(info);

    start(addTask(URL, true));
    assertInstalled(runUntilStarted());
    String last = server.received().get(server.received().size() - 1);
    // The resume asked for Range: bytes=5000- and got 206, so only the rest was fetched;
    // assertInstalled proves the joined file equals the whole APK.
    assertTrue(last, last.endsWith("Range: bytes=5000- -> 206"));
    assertTrue(new TaskDao(app).getAllTasks().isEmpty());
  }

  @Test public void failurePostsTheRetryNotification() throws Exception {
    // The served folder has no such file, so the download fails.
    String url = "http://update.example:30001/apk/unlisted.apk";
    start(addTask(url, true));
    until(() -> notification() != null && "Download failed, tap to retry".equals(
        notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    assertTrue(EventsCache.loadEvents(app).toString().contains("DownloadError"));
    assertEquals(url, new TaskDao(app).getTasksByPackage("com.daldevan.tenyuan").get(0).getDownloadUrl()); // kept to resume
    // Sending the content intent starts the service again with the same URL and break-point flag,
    // and starts no activity.
    notification().contentIntent.send();
    Intent retry = shadowOf(app).getNextStartedService();
    assertEquals("ADD_TASK", retry.getAction());
    assertEquals(url, retry.getStringExtra("DownloadUrl"));
    assertTrue(retry.getBooleanExtra("BreakPointSupport", false));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
