// Stand-in for React Native's JavaOnlyArray (see README): an array backed by an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JavaOnlyArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    /** Copies a JS-like list, turning nested maps and lists into JavaOnlyMaps and JavaOnlyArrays. */
    public static JavaOnlyArray from(List<?> list) {
        JavaOnlyArray result = new JavaOnlyArray();
        list.forEach(value -> result.values.add(toBridge(value)));
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object toBridge(Object value) {
        if (value instanceof Map) return JavaOnlyMap.from((Map<String, ?>) value);
        if (value instanceof List) return from((List<?>) value);
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof JavaOnlyMap) return ((JavaOnlyMap) value).toHashMap();
        if (value instanceof JavaOnlyArray) return ((JavaOnlyArray) value).toArrayList();
        return value;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        values.forEach(value -> result.add(toJava(value)));
        return result;
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
