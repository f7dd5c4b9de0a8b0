// Part of the React Native stand-in: the JS runtime can't run here, so the bridge's value types
// hold and hand on the values that the app's native modules exchange with the JavaScript side.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Arguments {
    public static WritableMap createMap() {
        // A plain Java map, unlike React Native's native-backed map, so it works without the
        // native library.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** An array of strings, numbers, booleans or Bundles, as a bridge array. */
    public static WritableArray fromArray(Object array) {
        WritableArray result = createArray();
        for (int i = 0; i < Array.getLength(array); i++) {
            push(result, Array.get(array, i));
        }
        return result;
    }

    public static WritableArray fromList(List list) {
        WritableArray result = createArray();
        for (Object value : list) {
            push(result, value);
        }
        return result;
    }

    private static void push(WritableArray result, Object value) {
        if (value == null) result.pushNull();
        else if (value instanceof String) result.pushString((String) value);
        else if (value instanceof Boolean) result.pushBoolean((Boolean) value);
        else if (value instanceof Integer) result.pushInt((Integer) value);
        else if (value instanceof Number) result.pushDouble(((Number) value).doubleValue());
        else if (value instanceof Bundle) result.pushMap(fromBundle((Bundle) value));
        else throw new IllegalArgumentException("Unknown value type " + value.getClass());
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) map.putNull(key);
            else if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Bundle) map.putMap(key, fromBundle((Bundle) value));
            else if (value instanceof List) map.putArray(key, fromList((List) value));
            else if (value.getClass().isArray()) map.putArray(key, fromArray(value));
            else throw new IllegalArgumentException("Unknown value type " + value.getClass());
        }
        return map;
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        Bundle bundle = new Bundle();
        JavaOnlyMap map = (JavaOnlyMap) readableMap;
        for (String key : map.keys()) {
            // An int stored here comes back as an int, while React Native's toBundle turns every
            // number into a double.
            Object value = map.get(key);
            if (value == null) bundle.putString(key, null);
            else if (value instanceof String) bundle.putString(key, (String) value);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Double) bundle.putDouble(key, (Double) value);
            else if (value instanceof ReadableMap) bundle.putBundle(key, toBundle((ReadableMap) value));
            else if (value instanceof ReadableArray) bundle.putSerializable(key, toList((ReadableArray) value));
        }
        return bundle;
    }

    private static ArrayList<Object> toList(ReadableArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Object value = ((JavaOnlyArray) array).get(i);
            list.add(value instanceof ReadableMap ? toBundle((ReadableMap) value) : value);
        }
        return list;
    }
}
