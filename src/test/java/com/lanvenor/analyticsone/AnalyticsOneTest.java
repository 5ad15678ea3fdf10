/*
 * Exercises the routing layer of AnalyticsOne under Robolectric, with a Collector taking the posts
 * of DotAnalytics. Setup resets two PrefsUtils statics, puts the app in its installed state on
 * Wi-Fi, swaps the default uncaught exception handler for one that records what the integrations
 * saw, and reaches the IntegrationManager by reflection. Rec integrations, added on the manager's
 * handler thread, log each call that reaches them. drain queues a latch behind pending work, so a
 * test can compare a log once its calls have been routed. The tests cover mask routing, the
 * once-a-day mode, identify, page and session calls with and without auto tracking, JavaScript
 * prompts, crash capture, ids, and actions queued before the manager is ready.
 */
package com.lanvenor.analyticsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analyticsone.integrations.GoogleAnalyticsIntegration;
import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsOneTest {

    /** An integration that writes down what reaches it. */
    static class Rec extends Integration<Object> {
        /**
         * Routing bits: a capture reaches this Rec only when its mask shares a bit with the
         * event's. A mask 1 Rec gets a mask 1 event but not a mask 6 one, and mask 8 reaches none
         * of 1, 2 or 4.
         */
        final int mask;
        /**
         * Written on the manager thread and read by the test thread and the crash handler, hence
         * the concurrent list.
         */
        final List<String> log = new CopyOnWriteArrayList<String>();
        /**
         * Set before initialization to make initialize throw, which the manager answers by
         * dropping this Rec.
         */
        boolean failInit;

        Rec(int mask) {
            this.mask = mask;
        }

        @Override public void initialize(AnalyticsOne a) {
            if (failInit) throw new IllegalStateException("init");
            log.add("init");
        }
        @Override public void onActivityStarted(Activity a) { log.add("started"); }
        @Override public void onActivityStopped(Activity a) { log.add("stopped"); }
        @Override public void identify(IdentifyPayload p) { log.add("identify " + p.getAppId()); }
        @Override public void event(EventPayload p) {
            // Skips crashes of earlier tests' background threads, reported through this test's handler.
            if (p.getEventName().equals("AnalyticsOneException") && !p.getJson().toString().contains("boom")) return;
            // Logs the name, then the properties map if there is one, else the JSON, else nothing:
            // for example EV_MAP {k=v}, EV_JSON {"k":2} or plain PLAIN.
            log.add(p.getEventName() + (p.getProperties() != null ? " " + p.getProperties() : p.getJson() != null ? " " + p.getJson() : ""));
        }
        @Override public void screen(ScreenPayload p) { log.add("screen " + p.getState() + " " + p.getPageName()); }
        @Override public void session(SessionPayload p) { log.add("session " + p.getState()); }
        @Override public Object getUnderlyingInstance() { return this; }
        /**
         * The key names the integration for postRegisterCallback, so two Recs with the same mask
         * share a key.
         */
        @Override public String key() { return "Rec" + mask; }
        @Override public int mask() { return mask; }
    }

    /**
     * Filled by the replacement handler: the exceptions it was handed, and a copy of the Rec log
     * at that moment.
     */
    final List<Throwable> earlier = new CopyOnWriteArrayList<Throwable>();
    final List<String> seenByEarlier = new CopyOnWriteArrayList<String>();
    Rec crashRec;
    Thread crashThread;
    Thread.UncaughtExceptionHandler original;
    Collector collector;
    Application app;
    AnalyticsOne one;
    IntegrationManager manager;

    @Before
    public void setUp() throws Exception {
        // The loop ends once start succeeds; the 62nd failed attempt lets the BindException
        // propagate.
        for (int i = 0; collector == null; i++) {
            try {
                collector = Collector.start();
            } catch (BindException e) { // another run holds the port: wait for it
                if (i > 60) throw e;
                Thread.sleep(1000);
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Both PrefsUtils keep the first context's storage in a static: reset for this test's app.
        resetStatic(PrefsUtils.class, "storage");
        resetStatic(com.lanvenor.analytics.PrefsUtils.class, "identity");
        // As installed: the manifest's permissions granted, a signature, Wi-Fi up.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // Kept so tearDown can put it back, since the recording handler must not outlive this
        // test.
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                if (t != crashThread) return; // stray: an earlier test's background thread
                try {
                    // Lets any capture the crash queued on the manager thread finish before the
                    // log is copied.
                    drain();
                } catch (InterruptedException ignored) {
                }
                // What had reached the integrations when this handler ran.
                seenByEarlier.addAll(crashRec.log);
                earlier.add(e);
            }
        });
        // Created after the recording handler is in place; the crash test expects the capture to
        // reach the integrations before that handler runs.
        one = AnalyticsOne.getInstance(app);
        // Reflection gives the tests the manager's handler, integration list, ready flag and
        // pending actions.
        Field field = AnalyticsOne.class.getDeclaredField("integrationManager");
        field.setAccessible(true);
        manager = (IntegrationManager) field.get(one);
    }

    @After
    public void tearDown() {
        if (collector != null) collector.stop();
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * getDeclaredField only finds a field declared on that exact class, not one inherited from a
     * superclass.
     */
    static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits until the manager's thread has handled everything posted so far. */
    void drain() throws InterruptedException {
        // The latch runs behind everything already posted to the manager's handler, so its
        // countdown means the earlier work is done.
        final CountDownLatch done = new CountDownLatch(1);
        manager.handler.post(new Runnable() {
            @Override public void run() {
                done.countDown();
            }
        });
        // Fails the test if the handler thread stays busy for 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Returns only once the Rec is in the list, so the next capture already sees it.
     */
    Rec add(int mask) throws InterruptedException {
        final Rec rec = new Rec(mask);
        manager.handler.post(new Runnable() {
            @Override public void run() {
                // Added on the handler thread, the same thread that routes calls through the list.
                manager.integrations.add(rec);
            }
        });
        drain();
        return rec;
    }

    /** Waits until the collector has records holding every text. */
    String awaitRecords(String... texts) throws InterruptedException {
        String all = "";
        // Polls up to 300 times, 100 ms apart, about 30 s in all.
        for (int i = 0; i < 300; i++) {
            all = collector.records().toString();
            boolean found = true;
            // Every text must appear, each in any of the records.
            for (String text : texts) found &= all.contains(text);
            if (found) return all;
            Thread.sleep(100);
        }
        throw new AssertionError("records lack " + Arrays.toString(texts) + ": " + all);
    }

    static List<String> log(String... lines) {
        return new ArrayList<String>(Arrays.asList(lines));
    }

    @Test
    public void captureReachesTheIntegrationsSharingItsMask() throws Exception {
        assertEquals(2, manager.integrations.size()); // Google is present but not loaded
        assertEquals("Dot Analytics", manager.integrations.get(0).key());
        assertEquals("Umeng Analytics", manager.integrations.get(1).key());
        // Three Recs, one per bit, placed after the two built-in integrations.
        Rec r1 = add(1), r2 = add(2), r4 = add(4);

        one.capture("EV_ALL");
        one.capture("EV_MAP", Collections.singletonMap("k", "v"), 1);
        one.capture("EV_JSON", new JSONObject("{\"k\":2}"), 6);
        // Mask 8 shares no bit with 1, 2 or 4, so EV_NONE appears in no Rec log.
        one.capture("EV_NONE", 8);
        drain();

        assertEquals(log("EV_ALL", "EV_MAP {k=v}"), r1.log);
        assertEquals(log("EV_ALL", "EV_JSON {\"k\":2}"), r2.log);
        assertEquals(log("EV_ALL", "EV_JSON {\"k\":2}"), r4.log);
        awaitRecords("EV_ALL", "EV_MAP"); // DotAnalytics has mask 1
    }

    @Test
    public void eachIntegrationSeesTheWholeEventWhateverItsValuesLookLike() throws Exception {
        // Initialized and added on the manager thread, in the same way add handles a Rec.
        final GoogleAnalyticsIntegration google = new GoogleAnalyticsIntegration();
        manager.handler.post(new Runnable() {
            @Override public void run() {
                google.initialize(one);
                manager.integrations.add(google);
            }
        });
        Rec rec = add(1); // after DotAnalytics, Umeng and Google
        // Mask 7 reaches DotAnalytics, whose mask is 1, and the Rec added last.
        one.capture("EV_GA", new TreeMap<String, String>(Collections.singletonMap("category", "c")), 7);
        one.capture("EV_DECIMAL", new TreeMap<String, String>(Collections.singletonMap("value", "2.5")), 7);
        one.capture("EV_PRIOR", new JSONObject("{\"prior\":1,\"k\":1}"), 7);
        drain();
        // The routing keys are consumed by DotAnalytics; every other attribute reaches the last one.
        assertEquals(log("EV_GA {category=c}", "EV_DECIMAL {value=2.5}", "EV_PRIOR {\"k\":1}"), rec.log);
        String records = awaitRecords("EV_GA", "EV_DECIMAL", "EV_PRIOR");
        // The record must carry the fields the regex fixes, right before the event name.
        assertTrue(records, records.matches("(?s).*\t1\t1\t\\d+\tNULL\tEV_PRIOR\t.*")); // written at priority 1
    }

    @Test
    public void modeBitOneSendsAnEventOnceADay() throws Exception {
        // Mask 7, so every capture below reaches it.
        Rec rec = add(7);
        for (int i = 0; i < 2; i++) {
            // The last argument is the mode: 1 and 3 set bit one and 2 does not, so over two
            // passes each UV event logs once and PLAIN logs twice.
            one.capture("UV1", 7, 1);
            one.capture("UV2", Collections.singletonMap("k", "v"), 7, 1);
            one.capture("UV3", new JSONObject(), 7, 3);
            one.capture("PLAIN", 7, 2);
        }
        drain();
        assertEquals(log("UV1", "UV2 {k=v}", "UV3 {}", "PLAIN", "PLAIN"), rec.log);
        JSONObject days = PrefsUtils.getJson(app, "UVDay");
        // The stored day for a sent UV event is today's day of the month.
        assertEquals(DateUtils.getDayOfMonthLocal(), days.getInt("UV1"));

        // Another day stored: sent again.
        days.put("UV1", DateUtils.getDayOfMonthLocal() % 28 + 1);
        PrefsUtils.putJson(app, "UVDay", days);
        one.capture("UV1", 7, 1);
        drain();
        // Index 5: the five entries from the first passes come before it.
        assertEquals("UV1", rec.log.get(5));
    }

    @Test
    public void identifyPagesAndSessionsReachDotAnalyticsUntilAutoTracking() throws Exception {
        Rec rec = add(1);
        // Created but never started, so only the manual calls below report pages and sessions.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        one.identify("user-1");
        one.sessionResume(activity);
        one.pageResume(activity, "PageOne");
        one.pagePause(activity, "PageOne");
        // A null page id still reaches the integrations and is logged as null.
        one.pageResume(activity, null);
        one.pagePause(activity, null);
        one.sessionPause(activity);
        drain();
        assertEquals(log("identify user-1", "session resume", "screen resume PageOne", "screen pause PageOne",
                "screen resume null", "screen pause null", "session pause"), rec.log);
        String records = awaitRecords("PAGE_RESUME", "PAGE_PAUSE", "PageOne");
        // Waits up to about 10 s more, until the split has at least three parts, meaning at least
        // two PAGE_PAUSE records.
        for (int i = 0; i < 100 && records.split("\tPAGE_PAUSE\t").length < 3; i++) {
            Thread.sleep(100);
            records = collector.records().toString();
        }
        // Without a page id the record names the activity alone, as auto tracking does.
        assertTrue(records, records.split("\tPAGE_PAUSE\t").length >= 3);
        assertFalse(records, records.contains("\"pagename\":\"null\""));
        // The userSessions file in the app's files dir must hold a sid once a session has been
        // recorded.
        String sessions = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(app.getFilesDir(), "userSessions").toPath()));
        assertTrue(sessions, sessions.contains("sid"));

        // Once auto tracking is on, these manual calls reach no Rec, so the log keeps its seven
        // entries.
        one.enableAutoTracking(true);
        one.sessionResume(activity);
        one.pageResume(activity, "PageTwo");
        one.pagePause(activity, "PageTwo");
        one.sessionPause(activity);
        drain();
        assertEquals(7, rec.log.size());
    }

    @Test
    public void autoTrackingTurnsActivityStartAndStopIntoPagesAndSessions() throws Exception {
        Rec rec = add(1);
        one.enableAutoTracking(true);
        // setup takes the activity through create and resume; pause and stop then end it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        drain();
        // Only the lifecycle callbacks reach the Rec; the pages and the session show up as
        // records.
        assertEquals(log("started", "stopped"), rec.log);
        awaitRecords("PAGE_RESUME", "PAGE_PAUSE");
        // The stopped session ends once its 30 s grace period is over.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        awaitRecords("SESSION_EVENT");

        one.enableAutoTracking(false);
        // With auto tracking off, a second activity's lifecycle reaches no Rec.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        drain();
        assertEquals(2, rec.log.size());
    }

    @Test
    public void pagePromptsBecomeCapturesOrToasts() throws Exception {
        Rec rec = add(7);
        final List<String> chrome = new ArrayList<String>();
        WebView webView = new WebView(app);
        // Prompts that AnalyticsOne does not handle go on to this client, as the ask case shows.
        one.registerJSInterface(webView, new WebChromeClient() {
            @Override public boolean onJsPrompt(WebView v, String url, String message, String value, JsPromptResult r) {
                chrome.add(message + " " + value);
                return false;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                chrome.add("chooser");
                return true;
            }
        });
        // Registering turns JavaScript on for the view.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The client installed on the view, through which the prompts below are fed.
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        final List<Boolean> answered = new ArrayList<Boolean>();
        // The first item is the prompt message, which names the command, and the second is its
        // value; AnalyticsOne handles the first five and not ask.
        String[][] prompts = {{"trackEv", "JS_ONE"}, {"trackEkv", "{\"id\":\"JS_TWO\",\"k\":\"v\"}"},
                {"ekv", "{\"a\":1}"}, {"event", "{\"b\":2}"}, {"debug", "hello"}, {"ask", "what"}};
        for (String[] prompt : prompts) {
            JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
                @Override public void onJsResultComplete(JsResult r) {
                    answered.add(r.getResult());
                }
            });
            // Handled prompts return true; ask returns the given client's false.
            assertEquals(!"ask".equals(prompt[0]), client.onJsPrompt(webView, "file:///p.html", prompt[0], prompt[1], result));
        }
        drain();
        // trackEkv takes the event name from id and logs the rest, ekv and event log under the
        // fixed names JS_EKV and JS_EVENT, and debug logs nothing.
        assertEquals(log("JS_ONE", "JS_TWO {k=v}", "JS_EKV {\"a\":1}", "JS_EVENT {\"b\":2}"), rec.log);
        // debug shows its value as a toast.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The file chooser call is passed on too and returns the given client's true.
        assertTrue(client.onShowFileChooser(webView, null, null));
        assertEquals(log("ask what", "chooser"), chrome);
        // Five answers, one per handled prompt; the passed-on ask is left to the given client,
        // which does not answer it.
        assertEquals(5, answered.size());
        awaitRecords("JS_ONE", "JS_TWO", "JS_EKV", "JS_EVENT");
    }

    @Test
    public void uncaughtExceptionIsCapturedBeforeTheEarlierHandlerRuns() throws Exception {
        // Set before the thread starts, because the handler compares against crashThread and reads
        // crashRec.
        crashRec = add(7);
        crashThread = new Thread(new Runnable() {
            @Override public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashThread.start();
        // join returns only after the uncaught handlers have run on the dying thread, so earlier
        // is filled by now.
        crashThread.join();
        assertEquals(1, earlier.size());
        assertEquals("boom", earlier.get(0).getMessage());
        // The capture was already in the Rec log when the recording handler copied it, so the
        // capture ran before that handler.
        assertTrue(seenByEarlier.toString(), seenByEarlier.get(0).startsWith(
                "AnalyticsOneException {\"StackTrace\":\"java.lang.IllegalStateException: boom"));
        awaitRecords("AnalyticsOneException", "boom");
    }

    @Test
    public void idsComeFromDotAnalyticsOnceReady() throws Exception {
        DotAnalytics dot = DotAnalytics.getInstance(app);
        assertNotNull(one.getAppId());
        assertEquals(dot.getAppId(), one.getAppId());
        assertNotNull(one.getDeviceId());
        assertEquals(dot.getDeviceId(), one.getDeviceId());
        // Compared through String.valueOf, so the lists match when both are null or when their
        // text is equal.
        assertEquals(String.valueOf(dot.getDeftIdList()), String.valueOf(one.getDeftIdList()));
    }

    @Test
    public void actionsBeforeReadyWaitAndRunInOrderAfterInitialization() throws Exception {
        // Both share the key Rec7; bad is flagged after it was added but before any initialize
        // call.
        final Rec good = add(7), bad = add(7);
        bad.failInit = true;
        final List<Object> results = new CopyOnWriteArrayList<Object>();
        manager.handler.post(new Runnable() {
            @Override public void run() {
                // Cleared on the handler thread, so the actions after it queue instead of running.
                manager.ready = false;
            }
        });
        // Registered while not ready, so its result can only come after initialization.
        manager.postRegisterCallback("Rec7", new AnalyticsOne.ResultCallback() {
            @Override public void onResult(Object obj) {
                results.add(obj);
            }
        });
        one.capture("FIRST");
        one.identify("second");
        drain();
        assertEquals(Collections.emptyList(), good.log);
        // Only the capture and the identify are pending; the callback registration is not counted
        // among them.
        assertEquals(2, manager.pendingActions.size());

        // The expected log shows the order: initialize on each integration, the pending actions
        // replayed as queued, then THIRD.
        manager.postInitialize();
        one.capture("THIRD");
        drain();
        // The failing integration is dropped; the callback gets the first Rec7 that initialized.
        assertEquals(log("init", "FIRST", "identify second", "THIRD"), good.log);
        assertEquals(Collections.emptyList(), bad.log);
        assertTrue(!manager.integrations.contains(bad));
        // The callback fired once, with good, since bad, the other Rec7, was dropped when its
        // initialize threw.
        assertEquals(1, results.size());
        assertSame(good, results.get(0));
    }
}
