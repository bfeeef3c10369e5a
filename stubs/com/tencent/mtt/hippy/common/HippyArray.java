// Stand-in for the Hippy engine's array: the list values passed between JS and native modules.
package com.tencent.mtt.hippy.common;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class HippyArray {
    private final List<Object> values = new ArrayList<>();

    public void pushMap(HippyMap value) {
        values.add(value);
    }

    public Object get(int index) {
        return values.get(index);
    }

    public HippyMap getMap(int index) {
        Object value = values.get(index);
        return value instanceof HippyMap ? (HippyMap) value : null;
    }

    public int size() {
        return values.size();
    }

    JSONArray toJSON() {
        JSONArray json = new JSONArray();
        for (Object value : values) {
            json.put(HippyMap.toJSONValue(value));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
