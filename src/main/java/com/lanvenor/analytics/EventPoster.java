/*
 * Runs analytics uploads on one background worker thread that AlarmManager alarms drive, with one
 * instance per application context. Callers post numbered messages through AlarmScheduler, and the
 * worker handles them one at a time: it sets alarms whose trigger times persist in the "AlarmInfo"
 * JSON preference, uploads per-priority gzip log files, posts user info JSON and downloads a
 * policy file. Per-request-code arrays hold retry, offline and non-Wi-Fi counters plus
 * server-requested backoff times, and WorkerHandler's methods read and change them. Message 10, or
 * any RuntimeException in the worker, cancels the flush and policy alarms, quits the looper and
 * nulls the handler, and from then on every posted message is dropped.
 */
package com.lanvenor.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanvenor.analytics.network.HttpTransport;
import com.lanvenor.analytics.network.HttpUploader;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.JsonUtils;

import java.io.File;
import java.io.IOException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ssl.SSLSocketFactory;

class EventPoster {
    private static final String LOG_TAG = "DotAnalytics.Poster";

    /**
     * Keyed by the application context, so every Activity or Service context of one app resolves
     * to the same poster and the same worker thread.
     */
    private static final Map<Context, EventPoster> instances = new HashMap<Context, EventPoster>();

    private final Context context;
    private final IntegrationManager config;
    private final AlarmScheduler scheduler;
    /**
     * Stays null when building the socket factory fails; it is passed as is to every transport
     * call.
     */
    private SSLSocketFactory ssf;


    EventPoster(Context context, IntegrationManager config) {
        this.context = context;
        this.config = config;
        // This must follow the assignment of context, because the WorkerHandler constructor calls
        // context.getSystemService and builds PendingIntents from it.
        scheduler = new AlarmScheduler();
        SSLSocketFactory newSsf = null;
        try {
            newSsf = SSLSocketFactory.getSocketFactory();
            // Exceptions from either call are logged, and the poster is still built without a
            // factory rather than failing.
            newSsf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Logger.logException(context, LOG_TAG, "Load trustStore error: ", e);
            newSsf = null;
        }
        ssf = newSsf;
        // Queues message 1, so the fixed, policy and alive alarms are set on the worker right
        // after construction.
        scheduleAllAlarms(0);
    }


    /**
     * Returns null for a null context. For an existing app instance, the config argument is
     * ignored and the first poster's config stays in use.
     */
    public static synchronized EventPoster getInstance(final Context context, final IntegrationManager config) {
        if (null == context) {
            Log.e(LOG_TAG, "EventPoster.getInstance got a null context object!");
            return null;
        }

        synchronized(instances) {
            final Context appContext = context.getApplicationContext();
            EventPoster ret;

            // The check and the put both run inside the lock, so two threads can't build two
            // posters for one application.
            if (!instances.containsKey(appContext)) {
                ret = new EventPoster(appContext, config);
                instances.put(appContext, ret);
            } else {
                ret = instances.get(appContext);
            }

            return ret;
        }
    }

    // Message codes: 1 schedule all alarms, 2 flush fixed data, 3 flush variable data,
    // 4 load policy, 5 reset alive timer, 10 hard kill of the worker.

    private void scheduleAllAlarms(final long delay) {
        final Message m = Message.obtain();
        m.what = 1;
        scheduler.sendDelayed(m, delay);
    }

    public void flushFixed(final long delay) {
        final Message m = Message.obtain();
        m.what = 2;
        scheduler.sendDelayed(m, delay);
    }

    /**
     * priority goes straight into arg1 and becomes the request code: 0-2 select variable data, 3
     * or 4 would run the fixed or policy path, and any other value throws
     * ArrayIndexOutOfBoundsException on the worker, which shuts it down.
     */
    public void flushVariable(final int priority, final long delay) {
        final Message m = Message.obtain();
        m.what = 3;
        m.arg1 = priority;
        scheduler.sendDelayed(m, delay);
    }

    public void loadPolicy(long delay) {
        final Message m = Message.obtain();
        m.what = 4;
        scheduler.sendDelayed(m, delay);
    }

    /**
     * Message 5 cancels the alive alarm and sets a new one, so each call pushes that alarm a full
     * config.N further from now.
     */
    public void tickAlive(final long delay) {
        final Message m = Message.obtain();
        m.what = 5;
        scheduler.sendDelayed(m, delay);
    }



    /**
     * Each flush and each upload helper call this, so every one of them gets a new transport; a
     * subclass can override it to supply another one.
     */
    protected HttpTransport createPoster() {
        return new HttpUploader(context);
    }

    /**
     * Owns the worker thread and serializes access to its handler, so posting messages and
     * shutting the worker down never interleave.
     */
    private class AlarmScheduler {
        /**
         * Maps String.valueOf(requestCode) to the broadcast PendingIntent; WorkerHandler's
         * constructor fills in all six codes before any alarm is set.
         */
        private Map<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();

        /**
         * Guards handler: sendDelayed and both shutdown paths in handleMessage lock it.
         */
        private final Object key = new Object();
        private Handler handler;

        private AlarmManager alarmManager;


        public AlarmScheduler() {
            handler = createHandler();
        }

        /**
         * After a shutdown, handler is null and the message is only logged, never delivered.
         */
        public void sendDelayed(final Message m, final long delay) {
            synchronized(key) {
                if (null == handler) {
                    Logger.logInfo(context, LOG_TAG, "Dead worker dropping a message: " + m.what);
                } else {
                    Logger.logInfo(context, LOG_TAG, "sendMassageDelayed: " + delay);
                    handler.sendMessageDelayed(m, delay);
                }
            }
        }


        private Handler createHandler() {
            // The thread is started before getLooper is called, because getLooper waits until the
            // thread has prepared its looper.
            final HandlerThread thread = new HandlerThread("com.lanvenor.analytics.AnalyticsWorker", 1);
            thread.start();

            return new WorkerHandler(thread.getLooper());
        }

        // Request codes: 0-2 variable data priorities, 3 fixed data, 4 policy, 5 alive.
        private class WorkerHandler extends Handler{
            /**
             * Indexed by request code 0-4: three variable priorities, fixed and policy. Code 5
             * never reaches flushRecords, so length five covers every index used here.
             */
            private long[] nextAllowedFlushTime = { 0, 0, 0, 0, 0 };
            private int[] offlineRetries = { 0, 0, 0, 0, 0};
            private int[] throttleCounts = { 0, 0, 0, 0, 0};
            private int[] errorRetries = { 0, 0, 0, 0, 0 };

            public WorkerHandler(Looper looper) {
                super(looper);
                // This runs on the thread that builds the scheduler, not on the worker, and it
                // sets the enclosing scheduler's alarmManager field.
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Every request code is registered at construction: variable 0-2, fixed, policy, alive.
                registerPendingIntent(0);
                registerPendingIntent(1);
                registerPendingIntent(2);
                registerPendingIntent(3);
                registerPendingIntent(4);
                registerPendingIntent(5);
            }

            /**
             * Returns a value in [0, upperLimit) from a Random seeded with the current time.
             * upperLimit is cut to an int, and nextInt needs it to be positive, so a zero or
             * negative window throws IllegalArgumentException, which the worker treats as fatal.
             */
            public Long randomJitter(final Long upperLimit) {
                return (long) new Random(DateUtils.getNowMillis()).nextInt(upperLimit.intValue());
            }

            public String requestCodeName(final int requestCode) {
                String requestCodeName;
                switch (requestCode) {
                    case 0:
                        requestCodeName = "REQUEST_CODE_VARIABLE_P0";
                        break;
                    case 1:
                        requestCodeName = "REQUEST_CODE_VARIABLE_P1";
                        break;
                    case 2:
                        requestCodeName = "REQUEST_CODE_VARIABLE_P2";
                        break;
                    case 3:
                        requestCodeName = "REQUEST_CODE_FIXED";
                        break;
                    case 4:
                        requestCodeName = "REQUEST_CODE_POLICY";
                        break;
                    case 5:
                        requestCodeName = "REQUEST_CODE_ALIVE";
                        break;
                    default:
                        requestCodeName = "Unknown";
                        break;
                }
                return requestCodeName;
            }

            public Long getTriggerTime(final int requestCode, final Long defaultValue) {
                // The key combines the package name and the code, for example
                // "<package>_flushTriggerTime3" for fixed data. A missing key yields defaultValue,
                // and callers pass 0 to mean no alarm is pending.
                String flushTriggerTimeKey = context.getPackageName() + "_flushTriggerTime" + requestCode;
                return JsonUtils.optLong(PrefsUtils.getJson(context, "AlarmInfo"), flushTriggerTimeKey, defaultValue);
            }

            public void saveTriggerTime(final int requestCode, final Long triggerTime) {
                String flushTriggerTimeKey = context.getPackageName() + "_flushTriggerTime" + requestCode;
                // The whole "AlarmInfo" JSON object is read, changed and written back, so keys for
                // other request codes are kept.
                PrefsUtils.putJson(context, "AlarmInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "AlarmInfo"), flushTriggerTimeKey, triggerTime));
            }

            public void registerPendingIntent(final int requestCode) {
                final Intent localIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                localIntent.setAction("ACTION_FLUSH_TRIGGER");
                localIntent.putExtra("requestCode", requestCode);
                localIntent.putExtra("packageName", context.getApplicationContext().getPackageName());
                // Each code uses its own request code in getBroadcast. Intents that differ only in
                // extras would otherwise match one PendingIntent, and then setting or cancelling
                // one alarm would replace the others.
                pendingIntents.put(String.valueOf(requestCode), PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, localIntent, 0));
            }

            /**
             * With reschedule true, a stored trigger time that is still in the future is kept, so
             * retries don't push a pending alarm later. With false, cancelAlarm first zeroes the
             * stored time, so a fresh time is drawn.
             */
            public void scheduleAlarm(final boolean reschedule, final int requestCode) {
                if (!reschedule) {
                    cancelAlarm(requestCode);
                }
                Long triggerTime = getTriggerTime(requestCode, 0L);
                Logger.logInfo(context, LOG_TAG, "flushTriggerTime of requestCode " + requestCodeName(requestCode) + " from alarm info preferences is: " + DateUtils.formatTime(DateUtils.toDateLocal(triggerTime).getTime(), "yyyy-MM-dd HH:mm:ss"));

                // When no time is stored, each code draws its own window, for example w=60000 and
                // x=120000 give now + 60000 + a jitter in [0, 60000) for fixed data. The alive
                // alarm gets no jitter, and codes 0-2 use the B..C window.
                if (triggerTime == 0L) {
                    if (requestCode == 3) {
                        final Long triggerDelta = config.x - config.w;
                        triggerTime = DateUtils.getNowMillis() + config.w + randomJitter(triggerDelta);
                    } else if (requestCode == 4) {
                        final Long triggerDelta = config.z - config.y;
                        triggerTime = DateUtils.getNowMillis() + config.y + randomJitter(triggerDelta);
                    } else if (requestCode == 5) {
                        triggerTime = DateUtils.getNowMillis() + config.N;
                    } else {
                        final Long triggerDelta = config.C - config.B;
                        triggerTime = DateUtils.getNowMillis() + config.B + randomJitter(triggerDelta);
                    }
                } else {
                    // A stored time already in the past is replaced from the B..C window for any
                    // request code, not from that code's own window.
                    if (triggerTime < DateUtils.getNowMillis()) {
                        final Long triggerDelta = config.C - config.B;
                        triggerTime = DateUtils.getNowMillis() + config.B + randomJitter(triggerDelta);
                    }
                }
                // The time is stored before the alarm is set, so a later message 1, even after a
                // process restart, finds it and keeps it.
                saveTriggerTime(requestCode, triggerTime);
                Logger.logInfo(context, LOG_TAG, "Start next alarm for requestCode: " + requestCodeName(requestCode) + " in: " + DateUtils.formatTime(DateUtils.toDateLocal(triggerTime).getTime(), "yyyy-MM-dd HH:mm:ss"));
                // RTC_WAKEUP wakes the device at the trigger time, while RTC waits until the
                // device is awake for another reason.
                if (config.q) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntents.get(String.valueOf(requestCode)));
                } else {
                    alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntents.get(String.valueOf(requestCode)));
                }
            }

            /**
             * Zeroing the stored time makes the next scheduleAlarm call draw a fresh time instead
             * of reusing this one.
             */
            public void cancelAlarm(int requestCode) {
                alarmManager.cancel(pendingIntents.get(String.valueOf(requestCode)));
                saveTriggerTime(requestCode, 0L);
            }


            @Override
            public void handleMessage(final Message msg) {
                try {
                    // Uses reschedule true, so alarms already stored for the future survive a new
                    // poster. Variable priorities 0-2 are not set here; they get alarms only from
                    // retries in flushRecords.
                    if (msg.what == 1) {
                        scheduleAlarm(true, 3);
                        scheduleAlarm(true, 4);
                        scheduleAlarm(true, 5);
                    } else if (msg.what == 2) {
                        Logger.logInfo(context, LOG_TAG, "Flushing fixed data due to scheduled or forced flush");
                        // During a backoff window the message is dropped without a new alarm.
                        if (SystemClock.elapsedRealtime() >= nextAllowedFlushTime[3]) {
                            try {
                                flushRecords(3);
                            } catch (HttpTransport.TransportException e) {
                                // getCode() is read as seconds: a code of 30 blocks this request
                                // code for the next 30000 ms of elapsed time.
                                nextAllowedFlushTime[3] =
                                        SystemClock.elapsedRealtime() + (e.getCode() * 1000);
                                Logger.logError(context, LOG_TAG, "send fixed data unavailable exception, retry after: " + nextAllowedFlushTime[3]);
                            } catch (IOException e) {
                                Logger.logException(context, LOG_TAG, "send fixed data exception", e);
                            }
                        }
                    } else if (msg.what == 3) {
                        Logger.logInfo(context, LOG_TAG, "Flushing variable data due to scheduled or forced flush");
                        // arg1 indexes the arrays directly, so it must be 0-4.
                        if (SystemClock.elapsedRealtime() >= nextAllowedFlushTime[msg.arg1]) {
                            try {
                                flushRecords(msg.arg1);
                            } catch (HttpTransport.TransportException e) {
                                nextAllowedFlushTime[msg.arg1] =
                                        SystemClock.elapsedRealtime() + (e.getCode() * 1000);
                                Logger.logError(context, LOG_TAG, "send fixed data unavailable exception, retry after: " + nextAllowedFlushTime[msg.arg1]);
                            } catch (IOException e) {
                                Logger.logException(context, LOG_TAG, "send viriable data exception", e);
                            }
                        }
                    } else if (msg.what == 4) {
                        Logger.logInfo(context, LOG_TAG, "Loading latest policy file from remote");
                        if (SystemClock.elapsedRealtime() >= nextAllowedFlushTime[4]) {
                            try {
                                flushRecords(4);
                            } catch (HttpTransport.TransportException e) {
                                nextAllowedFlushTime[4] =
                                        SystemClock.elapsedRealtime() + (e.getCode() * 1000);
                                Logger.logError(context, LOG_TAG, "send fixed data unavailable exception, retry after: " + nextAllowedFlushTime[4]);
                            } catch (IOException e) {
                                Logger.logException(context, LOG_TAG, "load policy data exception", e);
                            }
                        }
                    } else if (msg.what == 5) {
                        Logger.logInfo(context, LOG_TAG, "Reset the alive ticking timer.");
                        scheduleAlarm(false, 5);
                    } else if (msg.what == 10) {
                        Logger.logInfo(context, LOG_TAG, "Worker received a hard kill. Dumping all events and force-killing. Thread id " + Thread.currentThread().getId());
                        // Holding key while the handler is nulled means any sendDelayed that runs
                        // after this block sees null and drops its message.
                        synchronized (key) {
                            cancelAlarm(3);
                            cancelAlarm(4);
                            cancelAlarm(0);
                            cancelAlarm(1);
                            cancelAlarm(2);
                            handler = null;
                            // quit throws away messages still queued, so nothing further runs on
                            // this thread.
                            final Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                        }
                    } else {
                        Logger.logError(context, LOG_TAG, "Unexpected message received by worker: " + msg);
                    }
                } catch (RuntimeException e) {
                    Logger.logException(context, LOG_TAG, "Worker threw an unhandled exception", e);
                    // Any unchecked exception, including an array index or a jitter bound error,
                    // ends the worker for good, exactly like message 10.
                    synchronized (key) {
                        cancelAlarm(3);
                        cancelAlarm(4);
                        cancelAlarm(0);
                        cancelAlarm(1);
                        cancelAlarm(2);
                        handler = null;
                        try {
                            final Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                            Logger.logException(context, LOG_TAG, "DotAnalytics will not process any more analytics messages", e);
                        } catch (Exception tooLate) {
                            Logger.logException(context, LOG_TAG, "Could not halt looper", tooLate);
                        }
                    }
                }
            }

            /**
             * Does nothing when config.h is false, not even setting a new alarm. Otherwise it
             * checks connectivity and network type first, then sends one batch for the given code
             * and chooses the next alarm from the result.
             */
            private void flushRecords(final int requestCode) throws HttpTransport.TransportException, IOException {
                if (!config.h) {
                    Logger.logInfo(context, LOG_TAG, "Tracking global swich is off, do not transmitting");
                } else {
                    final HttpTransport poster = createPoster();
                    if (!poster.isOnline()) {
                        Logger.logInfo(context, LOG_TAG, "Not flushing data to remote because the device is not connected to the internet.");
                        // Offline, up to config.L attempts keep or reuse the stored alarm. After
                        // that the counter is reset, fixed and policy get a fresh alarm, and
                        // variable priorities get none.
                        if (offlineRetries[requestCode] < config.L) {
                            offlineRetries[requestCode]++;
                            scheduleAlarm(true, requestCode);
                        } else {
                            offlineRetries[requestCode] = 0;
                            if (requestCode > 2) {
                                scheduleAlarm(false, requestCode);
                            }
                        }
                    } else {
                        // Any online attempt resets the offline count, even when the upload itself
                        // is then held back.
                        offlineRetries[requestCode] = 0;
                        // Code 0 is sent on any network. Other codes off Wi-Fi are held for up to
                        // config.M attempts; for example, M=3 holds three tries and lets the
                        // fourth send, unless config.K is 0.
                        if ((requestCode != 0)
                                && !poster.isWifiOnline()
                                && throttleCounts[requestCode] < config.M) {
                            throttleCounts[requestCode]++;
                            scheduleAlarm(true, requestCode);
                        } else if ((requestCode != 0)
                                && !poster.isWifiOnline()
                                && (throttleCounts[requestCode] >= config.M)
                                && (config.K == 0))
                        {
                            // throttleCounts stays at config.M here, so every later non-Wi-Fi
                            // attempt takes this branch until a send on Wi-Fi resets it.
                            if (requestCode > 2) {
                                scheduleAlarm(false, requestCode);
                            }
                        } else {
                            throttleCounts[requestCode] = 0;
                            Logger.logInfo(context, LOG_TAG, "Sending records to remote: " + requestCode);
                            switch(requestCode) {
                                case 0:
                                case 1:
                                case 2:
                                    File logFile = null;
                                    // The search uses FileUtils.listFiles order, and the first
                                    // name containing "p<code>.gz" is taken, so one flush sends at
                                    // most one file per priority.
                                    String logDir = context.getFilesDir() + "/analytics-logs";
                                    Iterable<File> logFiles = FileUtils.listFiles(logDir);
                                    for (File file : logFiles) {
                                        if (file.getName().contains("p" + requestCode + ".gz")) {
                                            logFile = file;
                                            Logger.logInfo(context, LOG_TAG, "Ready to transmit the gzip file: " + logFile.getName());
                                            break;
                                        }
                                    }

                                    // A file must be longer than 20 bytes to be sent; otherwise
                                    // the attempt ends with no retry.
                                    if ((logFile != null) && (logFile.length() > 20)) {
                                        Logger.logInfo(context, LOG_TAG, "variable data endpoint: " + config.H);
                                        if (!uploadFile(logFile, new String[]{ config.H})) {
                                            // Up to config.D failed uploads keep or reuse the
                                            // stored alarm. Then the counter is reset with no
                                            // further alarm, and the file stays on disk for a
                                            // later flush.
                                            if (errorRetries[requestCode] < config.D) {
                                                Logger.logInfo(context, LOG_TAG, "send variable data error, retry later.");
                                                scheduleAlarm(true, requestCode);
                                                errorRetries[requestCode]++;
                                            } else {
                                                errorRetries[requestCode] = 0;
                                            }
                                        } else {
                                            errorRetries[requestCode] = 0;
                                            // The file is removed only after the server answers
                                            // 200, so a failed delete leaves it to be sent again.
                                            if (!logFile.delete()) {
                                                Logger.logError(context, LOG_TAG, "Delete file error: " + logFile.getAbsolutePath());
                                            }
                                        }
                                    } else {
                                        Logger.logInfo(context, LOG_TAG, "no have good variable data to transmit, requestCode: " + requestCode);
                                    }
                                    break;
                                case 3:
                                    Logger.logInfo(context, LOG_TAG, "fixed data endpoint: " + config.G);
                                    // On success the fixed alarm is cancelled, so the next fixed
                                    // upload waits for a message 1 or 2. When D retries run out, a
                                    // fresh alarm is drawn.
                                    if (!uploadUserInfo(new String[] { config.G })) {
                                        if (errorRetries[requestCode] < config.D) {
                                            Logger.logInfo(context, LOG_TAG, "send fixed data error, retry later.");
                                            scheduleAlarm(true, requestCode);
                                            errorRetries[requestCode]++;
                                        } else {
                                            errorRetries[requestCode] = 0;
                                            scheduleAlarm(false, requestCode);
                                        }
                                    } else {
                                        errorRetries[requestCode] = 0;
                                        cancelAlarm(requestCode);
                                    }
                                    break;
                                case 4:
                                    // Unlike fixed data, success also sets a fresh alarm, so the
                                    // policy is reloaded periodically.
                                    if (!downloadPolicyFile(context.getFilesDir().toString(), "policy.xml", new String[] { config.I })) {
                                        if (errorRetries[requestCode] < config.D) {
                                            Logger.logInfo(context, LOG_TAG, "load policy file error, retry later.");
                                            scheduleAlarm(true, requestCode);
                                            errorRetries[requestCode]++;
                                        } else {
                                            errorRetries[requestCode] = 0;
                                            scheduleAlarm(false, requestCode);
                                        }
                                    } else {
                                        errorRetries[requestCode] = 0;
                                        scheduleAlarm(false, requestCode);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            /**
             * Tries each URL in turn and stops at the first 200 response. An IOException or any
             * other status moves on to the next URL, and false means none succeeded.
             */
            private boolean downloadPolicyFile(String dirPath, String fileName, final String[] uploadUrls) {
                final HttpTransport poster = createPoster();
                for (final String url : uploadUrls) {
                    try {
                        final int responseCode = poster.downloadPolicy(url, dirPath, fileName, ssf);
                        if (responseCode == HttpStatus.SC_OK) {
                            // When config.A is set, the integration state is reloaded right after
                            // a successful download so that it reflects the new policy.
                            if (config.A) {
                                IntegrationManager integrationManager = IntegrationManager.getInstance(context);
                                if (null != integrationManager) {
                                    integrationManager.clearCache();
                                    integrationManager.refreshState();
                                }
                            }
                            return true;
                        }
                    } catch (final IOException e) {
                        Logger.logException(context, LOG_TAG, "Cannot post message to " + url + ".", e);
                    }
                }
                return false;
            }

            /**
             * Sends at most one payload per call, and the newly changed info takes priority. When
             * both flags are set, the older userInfo goes on a later call, because only the flag
             * of the sent payload is cleared.
             */
            private boolean uploadUserInfo(final String[] postUrls) {
                final HttpTransport poster = createPoster();
                final boolean flag = JsonUtils.optBoolean(PrefsUtils.getJson(context, "flag"), "userInfoChanged", false);
                final boolean flagNewly = JsonUtils.optBoolean(PrefsUtils.getJson(context, "flag"), "userInfoNewlyChanged", false);
                String userInfoJson;
                if (flagNewly) {
                    userInfoJson = JsonUtils.toJsonString(PrefsUtils.getJson(context, "userInfoNewly"));
                    Logger.logInfo(context, LOG_TAG, "UserInfoNewly have not been transmit, do it first.");
                } else if (flag) {
                    Logger.logInfo(context, LOG_TAG, "UserInfo have not been transmit, do it.");
                    userInfoJson = JsonUtils.toJsonString(PrefsUtils.getJson(context, "userInfo"));
                } else {
                    Logger.logInfo(context, LOG_TAG, "UserInfo is not changed, no need transmit it.");
                    // Nothing to send counts as success, so for fixed data the alarm is cancelled.
                    return true;
                }

                for (final String postUrl : postUrls) {
                    try {
                        final int responseCode = poster.postJson(postUrl, userInfoJson, ssf);
                        if (responseCode == HttpStatus.SC_OK) {
                            // The flag is cleared only after a 200, so a failed post leaves it set
                            // and the same payload is rebuilt on the next attempt.
                            if (flagNewly) {
                                PrefsUtils.putJson(context, "flag", JsonUtils.putValue(PrefsUtils.getJson(context, "flag"), "userInfoNewlyChanged", false));
                            } else {
                                PrefsUtils.putJson(context, "flag", JsonUtils.putValue(PrefsUtils.getJson(context, "flag"), "userInfoChanged", false));
                            }
                            return true;
                        }
                    } catch (final IOException e) {
                        Logger.logException(context, LOG_TAG, "Cannot post message to " + postUrl + ".", e);
                    }
                }
                return false;
            }

            /**
             * Returns true on the first URL that answers 200. Any other status or an IOException
             * tries the next URL, and the file itself is left untouched here.
             */
            private boolean uploadFile(File file, final String[] postUrls) {
                final HttpTransport poster = createPoster();

                for (final String postUrl : postUrls) {
                    try {
                        final int responseCode = poster.postGzip(postUrl, file, ssf);
                        if (responseCode == HttpStatus.SC_OK) {
                            return true;
                        }
                    } catch (final IOException e) {
                        Logger.logException(context, LOG_TAG, "Cannot post message to " + postUrl + ".", e);
                    }
                }
                return false;
            }
        }
    }
}
