/*
 * Adapts a list of HistoryItem records to RecyclerView rows. Each row is inflated from
 * item_history, its views are bound by ButterKnife in the holder, and it is filled with the item's
 * title, its url and, through Glide, its image bytes. The list is held by reference, so the caller
 * must notify the adapter after changing it.
 */
package com.daldevan.tenyuan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daldevan.tenyuan.R;
import com.daldevan.tenyuan.bean.HistoryItem;
import com.bumptech.glide.Glide;

import java.util.List;

public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.RecyclerViewHolder> {
    private List<HistoryItem> items;
    private Context context;

    public HistoryRecyclerAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root's layout params from item_history are not
        // applied, and the RecyclerView's LayoutManager supplies default ones instead.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_history, null);
        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        // A null entry leaves the recycled row showing whatever it last displayed.
        if (item != null) {
            byte[] img = item.img;
            if (img != null) {
                // centerCrop fills the ImageView, and crossFade fades the loaded image in.
                Glide.with(context).load(img).centerCrop().crossFade().into(holder.iv_img);
            } else {
                // A recycled row drops the image, or the load, of the item it showed before.
                Glide.clear(holder.iv_img);
                holder.iv_img.setImageDrawable(null);
            }
            holder.tv_title.setText(item.title);
            holder.tv_url.setText(item.url);
        }
    }

    @Override
    public int getItemCount() {
        // Throws NullPointerException if the list passed to the constructor was null.
        return items.size();
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.id_ll_layout)
        public LinearLayout ll_layout;
        @BindView(R.id.id_iv_img)
        public ImageView iv_img;
        @BindView(R.id.id_tv_title)
        public TextView tv_title;
        @BindView(R.id.id_tv_laster_chapter)
        public TextView tv_url;
        @BindView(R.id.item_delete)
        public TextView deleteTextView;
        @BindView(R.id.ll_text)
        public LinearLayout ll_text;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
