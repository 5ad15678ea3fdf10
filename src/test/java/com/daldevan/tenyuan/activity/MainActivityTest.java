/*
 * Robolectric tests of the browser's main activity, launched through Launch with frames paused.
 * They cover the start page and what starts at launch, storing each finished page once in history,
 * the progress bar, back, forward and home navigation, and the night-mode control with its overlay
 * animation and its guard against a second tap during that animation.
 */
package com.daldevan.tenyuan.activity;

import static com.daldevan.tenyuan.activity.Launch.click;
import static com.daldevan.tenyuan.activity.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import com.daldevan.tenyuan.R;
import com.daldevan.tenyuan.bean.HistoryItem;
import com.daldevan.tenyuan.database.HistoryDao;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.JsInterfaceBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String A = "http://a.example/";
    private static final String B = "http://b.example/";
    private MainActivity main;
    /**
     * Shadow of the activity's WebView; it records loaded URLs and exposes the clients the
     * activity installed.
     */
    private ShadowWebView web;

    @Before
    public void launch() throws Exception {
        main = Launch.launcher();
        web = shadowOf(main.webView);
    }

    @Test
    public void launchShowsStartPageThenHidesItLoadsHomeAndStartsLibraries() throws Exception {
        assertEquals(View.VISIBLE, main.id_iv_start_page.getVisibility());
        // The home page is already loading while the start image still covers it.
        assertEquals("file:///android_asset/home.html", web.getLastLoadedUrl());
        // With the 100 ms idle at launch, the image still shows at 1.1 s and is gone by 3.1 s, so
        // it hides somewhere between the two.
        idle(1000);
        assertEquals(View.VISIBLE, main.id_iv_start_page.getVisibility());
        idle(2000);
        assertEquals(View.GONE, main.id_iv_start_page.getVisibility());

        // AnalyticsOne: auto tracking on, its JS bridge wraps the app's chrome client.
        Field tracking = AnalyticsOne.class.getDeclaredField("autoTracking");
        tracking.setAccessible(true);
        assertTrue(tracking.getBoolean(AnalyticsOne.getInstance(main)));
        assertTrue(web.getWebChromeClient() instanceof JsInterfaceBinder.JsBridgeChromeClient);
        // The update check runs in the background and caches its events (start, then outcome).
        SharedPreferences events = main.getSharedPreferences("icon_build_events", 0);
        // Polls for up to 15 s, sleeping real time because the check runs off the main thread, and
        // idling the main looper so anything it posts back there also runs.
        long end = System.currentTimeMillis() + 15000;
        while (events.getAll().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle(10);
        }
        assertFalse(events.getAll().isEmpty());
    }

    @Test
    public void finishedPagesAreStoredOnceEach() {
        // Every later load reports this favicon, so stored items get image bytes.
        web.setFavicon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (String url : new String[]{A, B, A}) {
            // Arms the shadow so the next loadUrl fires the page-load client callbacks,
            // onPageFinished among them, which is where the pages get stored.
            web.performSuccessfulPageLoadClientCallbacks();
            main.webView.loadUrl(url);
            idle(50);
        }
        List<HistoryItem> items = new HistoryDao(main).queryAll();
        // Loading A, B, A yields two items because the second A is already stored.
        assertEquals(2, items.size());
        assertEquals(A, items.get(0).url);
        assertEquals(A, items.get(0).title);
        assertEquals(B, items.get(1).url);
        assertNotNull(items.get(1).img);
    }

    @Test
    public void storedUrlIsNotStoredAgainAndPageWithoutFaviconKeepsNull() {
        // The stored title "A" lets the test see that the later finish of A keeps the existing row
        // instead of replacing it.
        new HistoryDao(main).insert(new HistoryItem("A", null, A));
        // Calling onPageFinished directly skips loadUrl, and no favicon is set in this test, so B
        // is expected with null image bytes.
        web.getWebViewClient().onPageFinished(main.webView, A);
        web.getWebViewClient().onPageFinished(main.webView, B);
        List<HistoryItem> items = new HistoryDao(main).queryAll();
        assertEquals(2, items.size());
        assertEquals("A", items.get(0).title);
        assertNull(items.get(1).img);
    }

    @Test
    public void progressBarFollowsProgress() {
        // Progress 40 shows the bar at that value, and 100 hides it.
        web.getWebChromeClient().onProgressChanged(main.webView, 40);
        assertEquals(40, main.progressBar.getProgress());
        assertEquals(View.VISIBLE, main.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(main.webView, 100);
        assertEquals(View.GONE, main.progressBar.getVisibility());
    }

    @Test
    public void backForwardAndHomeMoveTheWebView() {
        // Pushing A then B makes B current with A one step back, so back lands on A and forward
        // returns to B.
        web.pushEntryToHistory(A);
        web.pushEntryToHistory(B);
        click(main.findViewById(R.id.id_tv_back));
        assertEquals(A, main.webView.getUrl());
        click(main.findViewById(R.id.id_tv_forward));
        assertEquals(B, main.webView.getUrl());
        click(main.findViewById(R.id.id_tv_home));
        assertEquals("file:///android_asset/home.html", main.webView.getUrl());
    }

    @Test
    public void nightControlAnimatesOverlayAndSwitchesNightModeEachTime() {
        View night = main.findViewById(R.id.id_tv_night);
        // state is 1 while the toggle animation runs and 0 once it has ended.
        click(night);
        assertEquals(1, main.nightToggle.state);
        assertEquals(View.VISIBLE, main.iv_night_toogle.getVisibility());
        idle(300);
        // At 300 ms the overlay is midway: faded below full alpha and scaled past 1.
        assertTrue(main.iv_night_toogle.getAlpha() < 1F && main.iv_night_toogle.getScaleX() > 1F);
        idle(1000);
        assertEquals(0, main.nightToggle.state);
        assertEquals(View.GONE, main.iv_night_toogle.getVisibility());
        // After the animation the overlay is hidden with its alpha reset to 1, so the next run
        // starts from full opacity.
        assertEquals(1F, main.iv_night_toogle.getAlpha(), 0F);
        // The first run turns the mask on; the second click below turns it off.
        assertEquals(View.VISIBLE, main.night_mask.getVisibility());
        click(night);
        idle(1000);
        assertEquals(View.GONE, main.night_mask.getVisibility());
    }

    @Test
    public void secondNightTapDuringAnimationDoesNothing() {
        View night = main.findViewById(R.id.id_tv_night);
        click(night);
        idle(300);
        // This tap lands while state is still 1 and must be ignored.
        click(night);
        idle(1000);
        assertEquals(0, main.nightToggle.state);
        // Switched once: a second run would have switched it back off.
        assertEquals(View.VISIBLE, main.night_mask.getVisibility());
        // A further second shows that no delayed second toggle turns the mask off.
        idle(1000);
        assertEquals(View.VISIBLE, main.night_mask.getVisibility());
    }
}
