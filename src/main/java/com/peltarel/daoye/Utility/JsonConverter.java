/*
 * Recursively copies org.json objects and arrays into React Native's WritableMap and WritableArray
 * so the data can be passed to JavaScript. The two methods call each other for nested values and
 * map each value by its runtime type; a value of any type not listed is skipped.
 */
package com.peltarel.daoye.Utility;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 转换为 React Native 可写数据
 */

public class JsonConverter {

    /**
     * The typed getters match the instanceof check made just before them, so JSONException comes
     * only from malformed access.
     */
    public static WritableArray toWritableArray(JSONArray array) throws JSONException{
        WritableArray result = Arguments.createArray();

        // Example: [1, 3000000000, 2.5, "a", null] becomes int 1, double 3.0E9, double 2.5, string
        // "a" and null, because org.json parses 3000000000 as a Long.
        for(int i = 0; i < array.length(); i++){
            Object element = array.get(i);
            // Float, Double and Long are checked first, so a whole number beyond int range is
            // delivered as a double; any other Number goes through getInt.
            if(element instanceof Float || element instanceof Double || element instanceof Long) {
                result.pushDouble(array.getDouble(i));
            } else if (element instanceof Number) {
                result.pushInt(array.getInt(i));
            } else if (element instanceof String) {
                result.pushString(array.getString(i));
            } else if (element instanceof Boolean) {
                result.pushBoolean(array.getBoolean(i));
            } else if (element instanceof JSONObject) {
                result.pushMap(toWritableMap(array.getJSONObject(i)));
            } else if (element instanceof JSONArray) {
                result.pushArray(toWritableArray(array.getJSONArray(i)));
            } else if (element == JSONObject.NULL) {
                result.pushNull();
            }
        }
        return result;
    }

    public static WritableMap toWritableMap(JSONObject object) throws JSONException{
        WritableMap result = Arguments.createMap();
        Iterator<String> iterator = object.keys();

        while (iterator.hasNext()){
            String key = iterator.next();
            Object value = object.get(key);

            // Same type order as toWritableArray, so a Long value also becomes a double in the
            // map.
            if(value instanceof Float || value instanceof Double || value instanceof Long) {
                result.putDouble(key, object.getDouble(key));
            } else if (value instanceof Number) {
                result.putInt(key, object.getInt(key));
            } else if (value instanceof String) {
                result.putString(key, object.getString(key));
            } else if (value instanceof Boolean) {
                result.putBoolean(key, object.getBoolean(key));
            } else if (value instanceof JSONObject) {
                result.putMap(key, toWritableMap(object.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                result.putArray(key, toWritableArray(object.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                result.putNull(key);
            }
        }
        return result;
    }

}
