/*
 * Runs the browser screen. onCreate binds the views, opens the history DAO, hooks the WebView
 * clients back to this activity, starts the update check and analytics, loads the home page and
 * fades out the start image. The WebView clients call onUrlChanged and onProgressChanged, which
 * store each new URL and drive the progress bar. The history screen is started for a result, and
 * its URL is loaded on return; onDestroy closes the DAO and unbinds the views.
 */
package com.daldevan.tenyuan.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.daldevan.tenyuan.R;
import com.daldevan.tenyuan.bean.HistoryItem;
import com.daldevan.tenyuan.callback.UrlCallback;
import com.daldevan.tenyuan.callback.WebProgressCallback;
import com.daldevan.tenyuan.database.HistoryDao;
import com.daldevan.tenyuan.web.ProgressChromeClient;
import com.daldevan.tenyuan.web.UrlWebViewClient;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.autoupdater.AutoUpdater;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The browser: start page, WebView with back / forward / home, history and the night toggle.
 */
public class MainActivity extends Activity implements UrlCallback, WebProgressCallback, AutoUpdater.AnalyticsCallback {
    static final String HOME_URL = "file:///android_asset/home.html";
    /**
     * Request code matched in onActivityResult, so only results from the history screen load a
     * URL.
     */
    static final int REQUEST_HISTORY = 1;

    @BindView(R.id.id_web_view)
    WebView webView;
    @BindView(R.id.id_progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.id_night_mask)
    View night_mask;
    @BindView(R.id.id_iv_night_toogle)
    ImageView iv_night_toogle;
    @BindView(R.id.id_iv_start_page)
    ImageView id_iv_start_page;

    final NightToggle nightToggle = new NightToggle();
    boolean night;
    private HistoryDao historyDao;
    private Unbinder unbinder;

    /**
     * state is 1 while the night toggle animates, 0 otherwise.
     */
    static class NightToggle {
        int state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);
        historyDao = new HistoryDao(this);
        ProgressChromeClient chromeClient = new ProgressChromeClient(this);
        webView.setWebViewClient(new UrlWebViewClient(this));
        webView.setWebChromeClient(chromeClient);
        AutoUpdater.getInstance(this, this).update(this);
        AnalyticsOne.getInstance(this).enableAutoTracking(true);
        // The same chrome client that was just set on the WebView is handed to the analytics
        // registration.
        AnalyticsOne.getInstance(this).registerJSInterface(webView, chromeClient);
        webView.loadUrl(HOME_URL);
        // The start image stays fully shown for 1500 ms, then fades over 800 ms, finishing about
        // 2300 ms after this call.
        ObjectAnimator startPage = ObjectAnimator.ofFloat(id_iv_start_page, "alpha", 1F, 0F).setDuration(800);
        startPage.setStartDelay(1500);
        startPage.addListener(new MainStartPageAnimListener(this));
        startPage.start();
    }

    @OnClick({R.id.id_tv_back, R.id.id_tv_forward, R.id.id_tv_home, R.id.id_tv_history, R.id.id_tv_night})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_tv_back:
                webView.goBack();
                break;
            case R.id.id_tv_forward:
                webView.goForward();
                break;
            case R.id.id_tv_home:
                webView.loadUrl(HOME_URL);
                break;
            case R.id.id_tv_history:
                startActivityForResult(new Intent(this, HistoryActivity.class), REQUEST_HISTORY);
                break;
            case R.id.id_tv_night:
                // While state is not 0 a tap is ignored, so a second animation cannot start on top
                // of a running one.
                if (nightToggle.state == 0) {
                    nightToggle.state = 1;
                    iv_night_toogle.setVisibility(View.VISIBLE);
                    AnimatorSet toggle = new AnimatorSet();
                    // The toggle image fades from 1 to 0 while growing from 1x to 4x on both axes,
                    // all over 600 ms.
                    toggle.playTogether(ObjectAnimator.ofFloat(iv_night_toogle, "alpha", 1F, 0F),
                            ObjectAnimator.ofFloat(iv_night_toogle, "scaleX", 1F, 4F),
                            ObjectAnimator.ofFloat(iv_night_toogle, "scaleY", 1F, 4F));
                    toggle.setDuration(600);
                    toggle.addListener(new MainNightToggleAnimListener(this));
                    toggle.start();
                }
                break;
        }
    }

    void onNightToggleFinished() {
        // Each call flips the mode: the first call shows the mask, and the next one hides it.
        night = !night;
        night_mask.setVisibility(night ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pressing back out of the history screen gives the default cancelled result, and a null
        // intent is skipped, so neither loads anything.
        if (requestCode == REQUEST_HISTORY && resultCode == RESULT_OK && data != null) {
            webView.loadUrl(data.getStringExtra(HistoryActivity.EXTRA_URL));
        }
    }

    @Override
    public void onUrlChanged(String url) {
        // Only unseen URLs are stored, so reloads and revisits add no duplicate. The title and
        // favicon are read from the WebView when the page finishes.
        if (!historyDao.containsUrl(url)) {
            historyDao.insert(new HistoryItem(webView.getTitle(), toPng(webView.getFavicon()), url));
        }
    }

    private static byte[] toPng(Bitmap icon) {
        // A missing favicon is stored as null rather than as empty bytes.
        if (icon == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        // The bar is shown only below 100: at 45 it shows that value, and at 100 it hides.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void capture(Context context, String event) {
        AnalyticsOne.getInstance(context).capture(event);
    }

    @Override
    public void capture(Context context, String event, Map<String, String> args) {
        AnalyticsOne.getInstance(context).capture(event, args);
    }

    @Override
    protected void onDestroy() {
        historyDao.close();
        unbinder.unbind();
        super.onDestroy();
    }
}
