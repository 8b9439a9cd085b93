/*
 * Converts objects to and from JSON through one shared Gson instance. Parse errors are logged
 * through LogUtils and turned into null or an empty map instead of being thrown.
 */
package com.pi.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON conversion through Gson.
 */
public final class JsonUtils {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static String objToJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * The parsed object, or null when json is null or not valid for the type.
     */
    public static <T> T jsonToObj(String json, TypeToken<T> typeToken) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (Exception e) {
            LogUtils.e("json parse err: " + e.getMessage());
            return null;
        }
    }

    /**
     * A JSON object as a map; string values stay strings, numbers become Double. Empty when json
     * is null or not a JSON object.
     */
    public static Map<String, Object> jsonToMap(String json) {
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a Map
        // of String to Object.
        Map<String, Object> map = jsonToObj(json, new TypeToken<Map<String, Object>>() {
        });
        return map == null ? new HashMap<String, Object>() : map;
    }
}
