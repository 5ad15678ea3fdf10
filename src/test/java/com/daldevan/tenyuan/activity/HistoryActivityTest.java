/*
 * Robolectric tests of the history screen reached from the browser's main activity. Each test
 * launches the main activity through Launch, may store two pages with HistoryDao, taps the history
 * control and builds HistoryActivity from the intent the main activity started for a result. They
 * check the rows and the empty text, that a tap returns the chosen URL for the main web view to
 * load, that a long press deletes one entry, and that the clean control empties both list and
 * database.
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

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.daldevan.tenyuan.R;
import com.daldevan.tenyuan.adapter.HistoryRecyclerAdapter.RecyclerViewHolder;
import com.daldevan.tenyuan.bean.HistoryItem;
import com.daldevan.tenyuan.database.HistoryDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Distinct URLs let the tests tell rows apart; A is stored first and is expected at position
     * 0.
     */
    private static final String A = "http://a.example/";
    private static final String B = "http://b.example/";
    private MainActivity main;
    /**
     * Kept so tapOnEntryBringsBrowserBackWithThatUrl can hand the history result back against the
     * same request.
     */
    private Intent request;

    @Before
    public void launch() throws Exception {
        main = Launch.launcher();
    }

    /**
     * With stored false the database stays empty, so the screen opens with no rows.
     */
    private HistoryActivity openHistory(boolean stored) {
        if (stored) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8x8 bitmap compressed to PNG gives real image bytes for Page A, while Page B gets
            // null to cover the row without an image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            HistoryDao dao = new HistoryDao(main);
            dao.insert(new HistoryItem("Page A", png.toByteArray(), A));
            dao.insert(new HistoryItem("Page B", null, B));
        }
        click(main.findViewById(R.id.id_tv_history));
        // Robolectric only records the started activity, so the history activity is built by hand
        // from that intent.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, request).setup().get();
        // Lets the list's first layout run, so child views exist before the tests read them.
        idle(100);
        return history;
    }

    /**
     * Sends one event at the centre of the child at index row, a visible-child index rather than
     * an adapter position. A DOWN and its UP must carry the same downTime to form one gesture.
     */
    private static void touch(HistoryActivity history, int row, int action, long downTime) {
        View view = history.recyclerView.getChildAt(row);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                view.getLeft() + view.getWidth() / 2F, view.getTop() + view.getHeight() / 2F, 0);
        history.recyclerView.dispatchTouchEvent(event);
    }

    /**
     * Null when no holder is bound at that position, and the field reads in the tests then throw.
     */
    private static RecyclerViewHolder row(HistoryActivity history, int position) {
        return (RecyclerViewHolder) history.recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void historyListsStoredPagesWithTitleUrlAndFavicon() throws Exception {
        HistoryActivity history = openHistory(true);
        assertEquals(2, history.recyclerView.getChildCount());
        assertEquals("Page A", row(history, 0).tv_title.getText().toString());
        assertEquals(A, row(history, 0).tv_url.getText().toString());
        assertEquals("Page B", row(history, 1).tv_title.getText().toString());
        assertEquals(B, row(history, 1).tv_url.getText().toString());
        assertEquals(View.GONE, history.tv_empty.getVisibility());
        // The title reads on the window's background: a contrast of 4.5:1 at least.
        TypedValue background = new TypedValue();
        history.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue(ColorUtils.calculateContrast(row(history, 0).tv_title.getCurrentTextColor(), background.data) >= 4.5);
        // The favicon bytes reach the row image through Glide, on its own threads.
        long end = System.currentTimeMillis() + 10000;
        while (row(history, 0).iv_img.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle(10);
        }
        // The polling above gives up after 10 s, and this assertion then fails if the favicon
        // never arrived.
        assertNotNull(row(history, 0).iv_img.getDrawable());
        assertNull(row(history, 1).iv_img.getDrawable());
        // A recycled row given the item without an image shows none.
        RecyclerViewHolder recycled = row(history, 0);
        // Binding position 1 into the holder that showed A acts as a recycle, so the adapter must
        // clear A's favicon rather than leave it.
        history.recyclerView.getAdapter().onBindViewHolder(recycled, 1);
        idle(100);
        assertNull(recycled.iv_img.getDrawable());
    }

    @Test
    public void emptyTextShowsWhenNothingIsStoredAndTapsThereDoNothing() {
        HistoryActivity history = openHistory(false);
        assertEquals(View.VISIBLE, history.tv_empty.getVisibility());
        assertEquals(0, history.recyclerView.getChildCount());
        // A tap on the empty text must leave the activity running.
        click(history.tv_empty);
        assertFalse(history.isFinishing());
    }

    @Test
    public void tapOnEntryBringsBrowserBackWithThatUrl() {
        HistoryActivity history = openHistory(true);
        long down = SystemClock.uptimeMillis();
        // The same downTime with no idle between DOWN and UP makes a tap, not a long press.
        touch(history, 1, MotionEvent.ACTION_DOWN, down);
        touch(history, 1, MotionEvent.ACTION_UP, down);
        idle(100);
        assertTrue(history.isFinishing());
        ShadowActivity shadow = shadowOf(history);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Robolectric delivers no result by itself; receiveResult passes the history result to the
        // main activity, which must then load B.
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(B, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void longPressRemovesEntryFromListAndDatabase() {
        HistoryActivity history = openHistory(true);
        long down = SystemClock.uptimeMillis();
        touch(history, 0, MotionEvent.ACTION_DOWN, down);
        // Holding 100 ms past the long-press timeout makes a long press; the UP that follows must
        // not count as a tap, or the activity would finish.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(history, 0, MotionEvent.ACTION_UP, down);
        idle(1000);
        assertFalse(history.isFinishing());
        assertEquals(1, history.recyclerView.getAdapter().getItemCount());
        assertEquals(B, row(history, 0).tv_url.getText().toString());
        // A fresh dao reads storage, so this checks the row is gone from the database and not only
        // from the adapter.
        List<HistoryItem> items = new HistoryDao(main).queryAll();
        assertEquals(1, items.size());
        assertEquals(B, items.get(0).url);
    }

    @Test
    public void cleanEmptiesListAndDatabaseAndShowsCleanSuccess() {
        HistoryActivity history = openHistory(true);
        // The toast is compared with the app's own string resource.
        click(history.findViewById(R.id.id_tv_history_clean));
        assertEquals(0, history.recyclerView.getAdapter().getItemCount());
        assertTrue(new HistoryDao(main).queryAll().isEmpty());
        assertEquals(main.getString(R.string.string_clean_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, history.tv_empty.getVisibility());
    }
}
