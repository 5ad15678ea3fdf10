/*
 * Receives row clicks and long clicks, identified by adapter position.
 */
package com.daldevan.tenyuan.callback;

public interface ItemClickCallback {
    void onItemClick(int position);
    void onItemLongClick(int position);
}
