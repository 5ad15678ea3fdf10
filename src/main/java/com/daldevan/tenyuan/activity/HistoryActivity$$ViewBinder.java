/*
 * Wires HistoryActivity to its layout. bind looks up the list and empty-text views and stores them
 * in the activity's fields, attaches click listeners to the back and clean controls, and returns
 * an unbinder that remembers those two controls. Unbinding later nulls the fields and detaches
 * both listeners, so bind must run first and unbind only once.
 */
package com.daldevan.tenyuan.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.daldevan.tenyuan.R;

/**
 * Binds HistoryActivity's views and routes the back and clean clicks to its onClick.
 */
public class HistoryActivity$$ViewBinder<T extends HistoryActivity> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView fails when the layout lacks the id, and the description string only
        // names the binding in that error. castView then converts the view to the field's type.
        target.recyclerView = finder.castView(finder.findRequiredView(source, R.id.id_recycler_view, "field 'recyclerView'"), R.id.id_recycler_view, "field 'recyclerView'");
        target.tv_empty = finder.castView(finder.findRequiredView(source, R.id.id_tv_empty, "field 'tv_empty'"), R.id.id_tv_empty, "field 'tv_empty'");
        view = finder.findRequiredView(source, R.id.id_tv_history_back, "method 'onClick'");
        // Kept in the unbinder so that clearFields can detach this listener later.
        unbinder.viewBack = view;
        view.setOnClickListener(new HistoryBinderBackClickListener(this, target));
        view = finder.findRequiredView(source, R.id.id_tv_history_clean, "method 'onClick'");
        unbinder.viewClean = view;
        view.setOnClickListener(new HistoryBinderCleanClickListener(this, target));
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Clears the bound fields and the controls' click listeners.
     */
    protected static class InnerUnbinder<T extends HistoryActivity> implements Unbinder {
        private T target;
        View viewBack;
        View viewClean;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind finds target null and throws instead of clearing twice.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            clearFields(this.target);
            this.target = null;
        }

        protected void clearFields(T target) {
            target.recyclerView = null;
            target.tv_empty = null;
            viewBack.setOnClickListener(null);
            viewBack = null;
            viewClean.setOnClickListener(null);
            viewClean = null;
        }
    }
}
