// Stand-in for the Hippy engine's map: the object values passed between JS and native modules.
package com.tencent.mtt.hippy.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class HippyMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void pushString(String key, String value) {
        values.put(key, value);
    }

    public void pushInt(String key, int value) {
        values.put(key, value);
    }

    public void pushLong(String key, long value) {
        values.put(key, value);
    }

    public void pushMap(String key, HippyMap value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int size() {
        return values.size();
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                json.put(entry.getKey(), toJSONValue(entry.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static Object toJSONValue(Object value) {
        if (value instanceof HippyMap) {
            return ((HippyMap) value).toJSON();
        }
        if (value instanceof HippyArray) {
            return ((HippyArray) value).toJSON();
        }
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
