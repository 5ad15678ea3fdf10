package com.lanvenor.autoupdater.events;

import java.util.HashMap;

/**
 * Single-entry map of an event title to its params, stored as json
 */
final class EventEntry extends HashMap<String, HashMap<String, String>> {

    final String key;
    final HashMap values;

    EventEntry(String title, HashMap params) {
        super();
        key = title;
        values = params;
        // With null params the title maps to null, which replay sends as a capture without params.
        put(key, (values == null) ? null : values);
    }

}
