/*
 * Binds the six views of a history row into a RecyclerViewHolder's public fields and returns an
 * Unbinder that later nulls them again. bind looks up each id with findRequiredView and casts the
 * view to the field's type. unbind may run only once, and afterwards the Unbinder keeps no
 * reference to the holder.
 */
package com.daldevan.tenyuan.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.daldevan.tenyuan.R;

public class HistoryRecyclerAdapter$RecyclerViewHolder$$ViewBinder<T extends HistoryRecyclerAdapter.RecyclerViewHolder> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        ViewHolderUnbinder<T> unbinder = createUnbinder(target);
        // findRequiredView throws if the id is absent from the row, and castView throws if the
        // view is not of the field's type; the string only names the field in that error message.
        target.ll_layout = finder.castView(finder.findRequiredView(source, R.id.id_ll_layout, "field 'll_layout'"), R.id.id_ll_layout, "field 'll_layout'");
        target.iv_img = finder.castView(finder.findRequiredView(source, R.id.id_iv_img, "field 'iv_img'"), R.id.id_iv_img, "field 'iv_img'");
        target.tv_title = finder.castView(finder.findRequiredView(source, R.id.id_tv_title, "field 'tv_title'"), R.id.id_tv_title, "field 'tv_title'");
        // tv_url is filled from the view with id id_tv_laster_chapter, the same pairing that the
        // holder's annotation declares.
        target.tv_url = finder.castView(finder.findRequiredView(source, R.id.id_tv_laster_chapter, "field 'tv_url'"), R.id.id_tv_laster_chapter, "field 'tv_url'");
        target.deleteTextView = finder.castView(finder.findRequiredView(source, R.id.item_delete, "field 'deleteTextView'"), R.id.item_delete, "field 'deleteTextView'");
        target.ll_text = finder.castView(finder.findRequiredView(source, R.id.ll_text, "field 'll_text'"), R.id.ll_text, "field 'll_text'");
        return unbinder;
    }

    protected ViewHolderUnbinder<T> createUnbinder(T target) {
        return new ViewHolderUnbinder<>(target);
    }

    protected static class ViewHolderUnbinder<T extends HistoryRecyclerAdapter.RecyclerViewHolder> implements Unbinder {
        private T target;

        protected ViewHolderUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind fails here instead of touching a holder that was already cleared.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            clearFields(this.target);
            this.target = null;
        }

        protected void clearFields(T target) {
            target.ll_layout = null;
            target.iv_img = null;
            target.tv_title = null;
            target.tv_url = null;
            target.deleteTextView = null;
            target.ll_text = null;
        }
    }
}
