/*
 * Base class for the typed analytics payloads: a Map whose every operation is handed to a private
 * LinkedHashMap, so entries iterate in the order they were put, starting with the "type" key set
 * by the constructor. Subclasses store their fields with putValue and read them back with get and
 * a cast, and put goes through putValue as well.
 */
package com.lanvenor.analyticsone.payload;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class Payload implements Map<String, Object> {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Payload(PayloadType type) {
        putValue("type", type);
    }

    public PayloadType getType(){
        return (PayloadType)get("type");
    }

    @Override
    public void clear() {
        // This removes "type" too, after which getType returns null.
        values.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return values.containsValue(value);
    }

    @Override
    public Set<Entry<String,Object>> entrySet() {
        // These are live views of the backing map, so removing through them changes the payload
        // itself.
        return values.entrySet();
    }

    @Override
    public Object get(Object key) {
        return values.get(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return values.keySet();
    }

    @Override
    public Object put(String key, Object value) {
        return putValue(key, value);
    }

    public Object putValue(String key, Object value){
        return values.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String,? extends Object> map) {
        values.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return values.remove(key);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Collection<Object> values() {
        return values.values();
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any Map with the same entries, whatever its class; hashCode uses the same
        // entries, so the two stay consistent.
        return o == this || values.equals(o);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static enum PayloadType {identify, screen, event, session}
}
