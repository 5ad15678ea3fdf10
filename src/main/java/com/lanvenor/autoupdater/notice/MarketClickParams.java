/*
 * Event parameters for an OK click that opens a market: a string map preset with Target=Market,
 * which also keeps its creating listener.
 */
package com.lanvenor.autoupdater.notice;

import java.util.HashMap;

class MarketClickParams extends HashMap<String, String> {


        final ButtonClickListener owner;

        MarketClickParams(ButtonClickListener clickListener) {
            super();
            this.owner = clickListener;
            this.put("Target", "Market");
        }
}
