package com.lanvenor.autoupdater;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.lanvenor.autoupdater.events.ActivityEventsTrigger;
import com.lanvenor.autoupdater.events.EventsCache;
import com.lanvenor.autoupdater.checker.UpdateChecker;
import com.lanvenor.autoupdater.checker.UpdateCheckListener;
import com.lanvenor.autoupdater.checker.UpdateResultCallback;
import com.lanvenor.autoupdater.notice.UpdateDialogActivity;
import com.lanvenor.autoupdater.notice.UpdateNotifier;
import com.lanvenor.autoupdater.util.AppInfoProvider;
import com.lanvenor.autoupdater.util.Logger;
import com.lanvenor.autoupdater.util.NetworkStateChecker;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AutoUpdater implements UpdateResultCallback, UpdateCheckListener {
  /**
   * Minimum interval in milliseconds between update tries after first fail check
   */
  private final static int RETRY_SINCE = 3 * 60 * 1000; // 3min
  /**
   * Upper bound in milliseconds of the random delay added to RETRY_SINCE
   */
  private final static int RETRY_UNTIL = 10 * 60 * 1000; // 10min
  /**
   * Maximum times of retries when check update fail
   */
  private final static int RETRY_MAX = 0;
  
  /**
   * Show notice on wifi, otherwise once in every mShowCountRequired checks
   */
  public final static int UPDATE_MODE_WIFI_PREFERED = 1;

  /**
   * Show notice only when connected to wifi
   */
  public final static int UPDATE_MODE_WIFI_ONLY = 1 << 1;

  /**
   * Show notice on wifi-connected, mobile-connected, ethernet-connected ...
   */
  public final static int UPDATE_MODE_ALL_NETWORK = 1 << 1 | 1;
  
  /**
   * Default alert count
   */
  private static final int DEFAULT_COUNT_REQUIRED = 2;
  
  public interface AnalyticsCallback {

    void capture(Context context, String event);

    void capture(Context context, String event, Map<String, String> args);

  }
  
  // Retry counter
  int mRetryCnt = 0;
  
  // Analytics interface for capturing user events
  private AnalyticsCallback mAnalyticsCallback = null;

  // Update check mode. The default value is "UPDATE_MODE_WIFI_PREFERED".
  private int mUpdateMode = UPDATE_MODE_WIFI_PREFERED;

  // Number of check before notification
  private int mShowCountRequired;

  // Result callback when we find a new version
  UpdateCheckListener mCheckResultCallback = null;

  /**
   * Instance holder
   */
  private static final Map<Context, AutoUpdater> sInstances = new HashMap<Context, AutoUpdater>();

  /**
   * Only instantiate by getInstance
   * 
   * @param context the application context
   * @param analyticsCallback analytics interface for capturing user events
   */
  private AutoUpdater(Context context, AnalyticsCallback analyticsCallback) {
    mAnalyticsCallback = analyticsCallback;
    
    mShowCountRequired = DEFAULT_COUNT_REQUIRED;
    mUpdateMode = UPDATE_MODE_WIFI_PREFERED;

    // Check results come back to this object, whose versionReady and related methods then decide
    // whether to notify.
    mCheckResultCallback = this;

    // The constructor only receives the application context from getInstance, so this cast holds.
    // Lifecycle callbacks exist from API 14 on; below that, activity events are not tracked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      ((Application)context).registerActivityLifecycleCallbacks(ActivityEventsTrigger.getInstance(context, mAnalyticsCallback));
    }
  }

  /**
   * Get AutoUpdater instance safely
   * 
   * @param context the context to get the application context
   * @param analyticsCallback analytics interface for capturing user events
   * @return the only one instance
   */
  public static synchronized AutoUpdater getInstance(Context context, AnalyticsCallback analyticsCallback) {
    if (context == null) {
      return null;
    } else {
      synchronized (sInstances) {
        // Instances are keyed by the application context, so every Activity of one app shares one
        // updater. The analyticsCallback from later calls is ignored once an instance exists.
        context = context.getApplicationContext();
        AutoUpdater autoUpdater = sInstances.get(context);
        if (autoUpdater == null) {
          autoUpdater = new AutoUpdater(context, analyticsCallback);
          sInstances.put(context, autoUpdater);
        }
        
        return autoUpdater;
      }
    }
  }

  /**
   * Start update process without callback.
   * 
   * @param activity activity to show the dialog
   */
  public void update(final Activity activity) {
    // Events cached by earlier checks are sent to analytics before the new check starts.
    EventsCache.replayEvents(activity, mAnalyticsCallback);

    // Each explicit update call starts a fresh retry budget.
    mRetryCnt = 0;
    new UpdateChecker(activity, mCheckResultCallback, this).execute();
  }

  /**
   * Start update process and report the result to the given callback.
   * 
   * @param activity activity to show the dialog
   * @param cb callback
   */
  public void update(final Activity activity, UpdateResultCallback cb) {
    EventsCache.replayEvents(activity, mAnalyticsCallback);
    
    mRetryCnt = 0;
    // Results still pass through this object first; cb only receives the final outcome.
    new UpdateChecker(activity, mCheckResultCallback, cb).execute();
  }

  /**
   * Set update mode. The mode must be one of the "UPDATE_MODE_*" values.
   * 
   * @param mode the update mode
   */
  public void setUpdateMode(int mode) {
    // Valid modes are 1 through 3, which covers exactly the three UPDATE_MODE_* values. Because
    // the modes are bit flags, ALL_NETWORK (3) is WIFI_PREFERED | WIFI_ONLY.
    if (mode < UPDATE_MODE_WIFI_PREFERED || mode > UPDATE_MODE_ALL_NETWORK) {
      throw new IllegalArgumentException("Invalid mode!");
    }

    mUpdateMode = mode;
  }

  /**
   * Set how many checks pass between two notices. The default value is 2. This
   * property is effective only if the update mode is UPDATE_MODE_WIFI_PREFERED
   * and the network type is not WIFI.
   * 
   * @param count number of checks between notices
   */
  public void setShowCountRequired(int count) {
    mShowCountRequired = count;
  }

  /**
   * Generate a random integer
   * 
   * @param max the range
   * @return the result
   */
  private int genRandom(int max) {
    // A new generator is seeded from the clock on every call, so two calls in the same millisecond
    // return the same value.
    Random ran = new Random(System.currentTimeMillis());
    return ran.nextInt(max);
  }

  /**
   * Schedule a new update task at a random time if the time is suitable for
   * a new check
   */
  private void failedRetry(final Context context, int errorCode, final UpdateResultCallback callback) {
    // With RETRY_MAX at 0, the first failure always lands here, so the callback gets the error at
    // once and no retry is scheduled.
    if (mRetryCnt >= RETRY_MAX) {
      Logger.warn("AutoUpdater", "Retry count reach max, do it next startup.");
      callback.returnError(errorCode);
    } else {
      // No retry when offline or when the version info is malformed
      if (errorCode == 259
          || errorCode == 257) {
        return;
      }
      
      // nextInt returns a value in [0, RETRY_UNTIL), so the delay falls between 180000 and 779999
      // ms, that is 3 to just under 13 minutes.
      int retryTime = RETRY_SINCE + genRandom(RETRY_UNTIL);
      Logger.warn("AutoUpdater", "Pull version info failed, try again in " + retryTime + "ms");
      
      // The Handler binds to the calling thread's Looper, so this must run on a thread that has
      // one. Each retry reports to the same callback.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          new UpdateChecker(context, mCheckResultCallback, callback).execute();
          // The counter is bumped only after the retried check has started, not when the retry is
          // scheduled.
          mRetryCnt++;
        }
      }, retryTime);
    }
  }

  @Override
  public void versionReady(Context context, final VersionProfile vp, final UpdateResultCallback callback) {
    // An update exists only when the remote versionCode is strictly greater than the installed
    // one. Equal or lower versions count as up to date.
    if (vp.versionCode() - AppInfoProvider.getVersionCode(context) > 0) {
      // This check always records one more check for this versionCode, even when the user has
      // opted out of notices for it.
      if (hasToShowNotice(context, vp.versionCode())) {
        // This reads the per-version opt-out flag. Opting out for one versionCode does not silence
        // later versions.
        if (!hasUserTappedToNotShowNoticeAgain(context, vp.versionCode())) {
          // The profile decides whether the notice is a status notification or a dialog activity.
          if (vp.notification()) {
            showNotification(context, vp);
          } else {
            showDialog(context, vp);
          }
          
          Logger.warn("AutoUpdater", "Found new version.");
          // Events are cached with the application context and replayed on the next update call.
          EventsCache.saveEvent(context.getApplicationContext(), 
              "NewVersionFounded", null);
          EventsCache.saveEvent(context.getApplicationContext(), 
              "NewVersionFoundedEx", 
              new HashMap<String, String>() {{
                put("versionCode", String.valueOf(vp.versionCode()));
                put("versionName", vp.versionName());
              }});
          callback.foundUpdateAndShowIt(vp);
        } else {
          callback.foundUpdateAndDontShowIt(vp);
        }
      } else {
        callback.foundUpdateAndDontShowIt(vp);
      }
    } else {
      Logger.warn("AutoUpdater", "Current version is up to date.");
      EventsCache.saveEvent(context.getApplicationContext(), 
          "NoVersionFounded", null);
      callback.returnUpToDate();
    }
  }
  
  @Override
  public void versionUpToDate(Context context, final UpdateResultCallback callback) {
    Logger.warn("AutoUpdater", "Current version is up to date.");
    EventsCache.saveEvent(context.getApplicationContext(), 
        "NoVersionFounded", null);
    callback.returnUpToDate();
  }

  @Override
  public void unpublished(Context context, UpdateResultCallback callback) {
    Logger.warn("AutoUpdater", "No version published for current channel: " + AppInfoProvider.getChannelName(context));
    EventsCache.saveEvent(context.getApplicationContext(), 
        "NoVersionPublished", null);
    callback.returnUnpublished();
  }

  @Override
  public void error(final Context context, int errorCode, final UpdateResultCallback callback) {
    // Every case except offline (259) records both a plain and a detailed error event. All cases
    // then go on to failedRetry.
    switch (errorCode) {
    case 260:
      Logger.error("AutoUpdater", "Server error on pulling version info.");
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckError", null);
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckErrorEx", 
          new HashMap<String, String>() {{
            put("ErrorCause", "SERVER_ERROR");
          }});
      break;

    case 258:
      Logger.error("AutoUpdater", "IO error on pulling version info.");
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckError", null);
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckErrorEx", 
          new HashMap<String, String>() {{
            put("ErrorCause", "IO_EXCEPTION");
          }});
      break;

    case 257:
      Logger.error("AutoUpdater", "The format of version info is invalid.");
      EventsCache.saveEvent(context.getApplicationContext(),
          "UpdateCheckError", null);
      EventsCache.saveEvent(context.getApplicationContext(),
          "UpdateCheckErrorEx", 
          new HashMap<String, String>() {{
            put("ErrorCause", "JSON_EXCEPTION");
          }});
      break;
      
    case 261:
      Logger.error("AutoUpdater", "Network error on pulling version info.");
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckError", null);
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckErrorEx", 
          new HashMap<String, String>() {{
            put("ErrorCause", "NETWORK_ERROR");
          }});
      break;
      
    case 259:
      Logger.error("AutoUpdater", "Network is offline.");
      break;

    default:
      Logger.warn("AutoUpdater", "Unknown error(" + errorCode + ") on pulling version info.");
      EventsCache.saveEvent(context.getApplicationContext(), 
          "UpdateCheckError", null);
      EventsCache.saveEvent(context.getApplicationContext(),
          "UpdateCheckErrorEx", 
          new HashMap<String, String>() {{
            put("ErrorCause", "UNKNOWN_ERROR");
          }});
    }
    
    // The retry decision comes after logging, so each failed attempt is logged once.
    failedRetry(context, errorCode, callback);
  }
  
  /**
   * These no-op callbacks are used when update(Activity) is called without a result callback.
   */
  @Override public void foundUpdateAndShowIt(VersionProfile profile) {}

  @Override public void foundUpdateAndDontShowIt(VersionProfile profile) {}

  @Override public void returnUpToDate() {}

  @Override public void returnUnpublished() {}

  @Override public void returnError(int error) {}

  private boolean hasUserTappedToNotShowNoticeAgain(Context context, int versionCode) {
    return context.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE).getBoolean("DontShow" + versionCode, false);
  }

  private boolean hasToShowNotice(Context context, int versionCode) {
    // Retrieve the checks made (up to now) for the new version
    int madeChecks = context.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE).getInt("CheckMade" + versionCode, 0);

    // Increase the checks made by 1
    if (mUpdateMode == AutoUpdater.UPDATE_MODE_ALL_NETWORK) {
      // In ALL_NETWORK mode the notice is shown on every check. The count is still kept so
      // switching modes later works from the real total.
      saveNumberOfChecksForUpdatedVersion(context, versionCode, madeChecks + 1);

      return true;
    } else {
      // Connected to wifi, show notice
      if (NetworkStateChecker.isWifiConnected(context)) {
        saveNumberOfChecksForUpdatedVersion(context, versionCode, madeChecks + 1);
        return true;
      } else if (mUpdateMode == UPDATE_MODE_WIFI_PREFERED
          && madeChecks != 0 && madeChecks % mShowCountRequired == 0) {
        // Connected to others, show notice once in every mShowCountRequired times
        saveNumberOfChecksForUpdatedVersion(context, versionCode, madeChecks + 1);
        return true;
      } else {
        // Not on wifi, record checking for next time
        saveNumberOfChecksForUpdatedVersion(context, versionCode, madeChecks + 1);
        return false;
      }
    }
  }

  private void saveNumberOfChecksForUpdatedVersion(final Context context, int versionCode, int checks) {
    SharedPreferences sp = context.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();

    // Keys take the form "CheckMade" + versionCode, matching the key read in hasToShowNotice.
    editor.putInt("CheckMade" + versionCode, checks);
    // commit writes synchronously, so the next check reads the updated count.
    editor.commit();
  }

  private void showDialog(Context context, VersionProfile versionProfile) {
    Intent intent = new Intent(context, UpdateDialogActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    // The profile travels as its string form, so UpdateDialogActivity must parse what toString
    // produces.
    intent.putExtra("VERSION_PROFILE", versionProfile.toString());
    // The context may be the non-Activity context used by a retry; starting an activity from it
    // can require FLAG_ACTIVITY_NEW_TASK, which is not set here.
    context.startActivity(intent);
  }
  
  private void showNotification(Context context, VersionProfile versionProfile) {
    UpdateNotifier.showUpdateNotification(context, versionProfile);
  }
}
