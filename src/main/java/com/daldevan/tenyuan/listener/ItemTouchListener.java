/*
 * Feeds every touch seen by a RecyclerView to a gesture detector. It maps the gesture's
 * coordinates to the adapter position of the row under it, then reports a tap or a long press on
 * that position to the callback.
 */
package com.daldevan.tenyuan.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.daldevan.tenyuan.callback.ItemClickCallback;

/**
 * Turns taps and long presses on a RecyclerView's rows into ItemClickCallback calls.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector detector;
    private RecyclerView recyclerView;

    public ItemTouchListener(Context context, RecyclerView view, final ItemClickCallback callback) {
        recyclerView = view;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e);
                // Touches between rows or outside any row give NO_POSITION and are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    callback.onItemClick(position);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e);
                if (position != RecyclerView.NO_POSITION) {
                    callback.onItemLongClick(position);
                }
            }
        });
    }

    private int positionAt(MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // getChildAdapterPosition can itself return NO_POSITION, for example for a row that is
        // being removed.
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        // Returning false never takes the gesture from the list, so scrolling and child clicks
        // keep working. Because of this, onTouchEvent below is not called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
