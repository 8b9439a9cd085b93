/*
 * Converts between the JSON argument arrays that JS sends and Java parameter arrays, and turns
 * Java results into JSON escaped for embedding in a quoted string.
 */
package com.pi.jsvm;

import android.text.TextUtils;

import com.pi.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSBridge的辅助类
 */

public final class JSBridgeUtils {

    // json参数转java参数，例如 ["name","张三",18] --> Object[] {"name","张三",18}
    public static Object[] getParamsByJson(String json) throws Exception {
        if (TextUtils.isEmpty(json)) {
            throw new Exception("Json转参数时出错:Json字符串为空!");
        }
        JSONArray arr = new JSONArray(json);
        int len = arr.length();
        Object[] params = new Object[len];
        for (int i = 0; i < len; i++) {
            Object value = arr.get(i);
            // Nested values arrive as JSON text, so ["a",{"b":1}] becomes {"a", "{\"b\":1}"};
            // scalars stay as org.json returns them.
            if (value instanceof JSONObject || value instanceof JSONArray) {
                params[i] = arr.getString(i); // 对象和数组以json字符串传入
            } else {
                params[i] = value;
            }
        }
        return params;
    }

    // 参数转json，并转义其中的反斜杠和双引号。
    public static String getJsonByParams(Object[] data) {
        if (data == null || data.length <= 0) {
            return "[]";
        }
        // 处理特殊字符
        return JsonUtils.objToJson(data).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // 参数转json，并转义其中的反斜杠和双引号。
    public static String getJsonByParams(Object data) {
        if (data == null) {
            // Returns an empty string rather than "[]", so callers that wrap it in brackets get an
            // empty list.
            return "";
        }
        String json;
        if (data instanceof JSONObject || data instanceof JSONArray) {
            json = data.toString();
        } else {
            json = JsonUtils.objToJson(data);
        }
        // 处理特殊字符
        return json.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
