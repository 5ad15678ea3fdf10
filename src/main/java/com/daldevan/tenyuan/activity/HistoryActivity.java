/*
 * Shows the stored pages and lets the user edit them. onCreate loads every row from the DAO into a
 * list given to the adapter. A tap returns the row's URL as the activity result, a long press
 * deletes one row, and the clean control deletes all rows. Each edit updates the DAO, then the
 * list, then the adapter and the empty text.
 */
package com.daldevan.tenyuan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.daldevan.tenyuan.R;
import com.daldevan.tenyuan.adapter.HistoryRecyclerAdapter;
import com.daldevan.tenyuan.bean.HistoryItem;
import com.daldevan.tenyuan.callback.ItemClickCallback;
import com.daldevan.tenyuan.database.HistoryDao;
import com.daldevan.tenyuan.listener.ItemTouchListener;

import java.util.List;

/**
 * Lists the stored pages; a tap returns the row's URL to the browser, a long press deletes it.
 */
public class HistoryActivity extends Activity implements ItemClickCallback {
    /**
     * Key under which onItemClick returns the URL; MainActivity.onActivityResult reads the same
     * key.
     */
    static final String EXTRA_URL = "url";

    @BindView(R.id.id_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.id_tv_empty)
    TextView tv_empty;

    Context context;
    private HistoryDao historyDao;
    private List<HistoryItem> items;
    private HistoryRecyclerAdapter adapter;
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        unbinder = ButterKnife.bind(this);
        context = this;
        historyDao = new HistoryDao(this);
        items = historyDao.queryAll();
        adapter = new HistoryRecyclerAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new ItemTouchListener(this, recyclerView, this));
        tv_empty.setOnClickListener(new HistoryEmptyClickListener(this));
        showEmpty();
    }

    private void showEmpty() {
        tv_empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @OnClick({R.id.id_tv_history_back, R.id.id_tv_history_clean})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_tv_history_back:
                finish();
                break;
            case R.id.id_tv_history_clean:
                // URLs are read from the list before it is cleared, because clearing first would
                // leave nothing to delete from the DAO.
                for (HistoryItem item : items) {
                    historyDao.deleteByUrl(item.url);
                }
                items.clear();
                adapter.notifyDataSetChanged();
                showEmpty();
                new HistoryCleanClickListener(this).onClick(view);
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // The URL travels back in the result. Leaving through the back control instead keeps the
        // default cancelled result, which the caller ignores.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_URL, items.get(position).url));
        finish();
    }

    @Override
    public void onItemLongClick(int position) {
        // The URL is read before the row leaves the list. For example, with three rows, a long
        // press on position 1 deletes that URL, leaves two rows and keeps the empty text hidden.
        historyDao.deleteByUrl(items.get(position).url);
        items.remove(position);
        adapter.notifyItemRemoved(position);
        showEmpty();
    }

    @Override
    protected void onDestroy() {
        historyDao.close();
        // After this the bound views are null, so nothing may touch them later.
        unbinder.unbind();
        super.onDestroy();
    }
}
