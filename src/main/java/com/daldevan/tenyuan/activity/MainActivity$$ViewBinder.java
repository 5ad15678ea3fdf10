/*
 * Wires MainActivity to its layout. bind fills the WebView, progress bar, night mask, night-toggle
 * image and start-page image fields, then gives each of the five navigation controls a click
 * listener built with this binder and the activity. The returned unbinder keeps those five
 * controls so that unbind can null the fields and detach every listener. bind has to run before
 * unbind, and unbind may run only once.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.daldevan.tenyuan.R;

/**
 * Binds MainActivity's views and routes the five controls' clicks to its onClick.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // Each required lookup fails when the layout lacks the id, and the description string
        // names the binding in that error. castView then converts the view to the field's type.
        target.webView = finder.castView(finder.findRequiredView(source, R.id.id_web_view, "field 'webView'"), R.id.id_web_view, "field 'webView'");
        target.progressBar = finder.castView(finder.findRequiredView(source, R.id.id_progress_bar, "field 'progressBar'"), R.id.id_progress_bar, "field 'progressBar'");
        // The night mask is stored as a plain View, so no cast is needed.
        target.night_mask = finder.findRequiredView(source, R.id.id_night_mask, "field 'night_mask'");
        target.iv_night_toogle = finder.castView(finder.findRequiredView(source, R.id.id_iv_night_toogle, "field 'iv_night_toogle'"), R.id.id_iv_night_toogle, "field 'iv_night_toogle'");
        target.id_iv_start_page = finder.castView(finder.findRequiredView(source, R.id.id_iv_start_page, "field 'id_iv_start_page'"), R.id.id_iv_start_page, "field 'id_iv_start_page'");
        // The one view variable is reused for each control. Storing it in the unbinder before
        // moving on is what lets clearFields reach it later.
        view = finder.findRequiredView(source, R.id.id_tv_back, "method 'onClick'");
        unbinder.viewBack = view;
        view.setOnClickListener(new MainBinderBackClickListener(this, target));
        view = finder.findRequiredView(source, R.id.id_tv_forward, "method 'onClick'");
        unbinder.viewForward = view;
        view.setOnClickListener(new MainBinderForwardClickListener(this, target));
        view = finder.findRequiredView(source, R.id.id_tv_home, "method 'onClick'");
        unbinder.viewHome = view;
        view.setOnClickListener(new MainBinderHomeClickListener(this, target));
        view = finder.findRequiredView(source, R.id.id_tv_history, "method 'onClick'");
        unbinder.viewHistory = view;
        view.setOnClickListener(new MainBinderHistoryClickListener(this, target));
        view = finder.findRequiredView(source, R.id.id_tv_night, "method 'onClick'");
        unbinder.viewNight = view;
        view.setOnClickListener(new MainBinderNightClickListener(this, target));
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Clears the bound fields and the controls' click listeners.
     */
    protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
        private T target;
        View viewBack;
        View viewForward;
        View viewHome;
        View viewHistory;
        View viewNight;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // Repeated unbinding throws here, because target is nulled after the first clear.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            clearFields(this.target);
            this.target = null;
        }

        /**
         * Relies on bind having set all five control fields. Each field is nulled after its
         * listener is removed, so the unbinder no longer holds the views.
         */
        protected void clearFields(T target) {
            target.webView = null;
            target.progressBar = null;
            target.night_mask = null;
            target.iv_night_toogle = null;
            target.id_iv_start_page = null;
            viewBack.setOnClickListener(null);
            viewBack = null;
            viewForward.setOnClickListener(null);
            viewForward = null;
            viewHome.setOnClickListener(null);
            viewHome = null;
            viewHistory.setOnClickListener(null);
            viewHistory = null;
            viewNight.setOnClickListener(null);
            viewNight = null;
        }
    }
}
