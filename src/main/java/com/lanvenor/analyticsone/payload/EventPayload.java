/*
 * Holds an event name, a mask and either a string property map or a JSON object, stored under
 * fixed keys that the integrations read back through the getters.
 */
package com.lanvenor.analyticsone.payload;

import java.util.Map;

import org.json.JSONObject;

public class EventPayload extends Payload {
    public EventPayload(String eventName, Map<String, String> properties, int mask) {
        super(PayloadType.event);
        putValue("event", eventName);
        putValue("properties", properties);
        putValue("mask", mask);
    }

    /**
     * This form puts no "properties" key, so getProperties returns null and the integrations fall
     * back to getJson.
     */
    public EventPayload(String eventName, JSONObject json, int mask) {
        super(PayloadType.event);
        putValue("event", eventName);
        putValue("json", json);
        putValue("mask", mask);
    }

    public EventPayload(String eventName, int mask) {
        super(PayloadType.event);
        putValue("event", eventName);
        putValue("properties", null);
        putValue("mask", mask);
    }

    public String getEventName(){
        // String.valueOf turns a missing or null name into the text "null".
        return String.valueOf(get("event"));
    }

    public Map<String, String> getProperties(){
        return (Map<String,String>)get("properties");
    }

    public JSONObject getJson(){
        return (JSONObject)get("json");
    }

    @Override
    public String toString() {
        return "EventPayload{"
                + "\"" + getEventName() + "}";
    }
}
