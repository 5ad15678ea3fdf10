package com.daldevan.tenyuan.bean;

/**
 * One stored page: its title, its favicon as PNG bytes (or null) and its URL.
 */
public class HistoryItem {
    public String title;
    /**
     * Null when the page had no favicon at the time it was stored.
     */
    public byte[] img;
    public String url;

    public HistoryItem(String title, byte[] img, String url) {
        this.title = title;
        this.img = img;
        this.url = url;
    }
}
