/*
 * Event parameters for an OK click that starts a download: a string map preset with
 * Target=Download, which also keeps its creating listener.
 */
package com.lanvenor.autoupdater.notice;

import java.util.HashMap;

class DownloadClickParams extends HashMap<String, String> {

    final ButtonClickListener owner;

    DownloadClickParams(ButtonClickListener clickListener) {
        super();
        this.owner = clickListener;
        this.put("Target", "Download");
    }
}
