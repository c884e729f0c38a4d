/*
 * Converts query rows, each a map of column to value, into a JSONArray of JSONObjects. ToJSONArray
 * and ToJSONObject call each other, so nested maps become objects and nested lists become arrays.
 */
package com.af.path;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把查询结果转换成JSON
 */
public class SqlHelper
{
    public static JSONArray ToJSONArray(List<Map<String, Object>> list)
    {
        JSONArray result = new JSONArray();
        for (Map<String, Object> map : list)
        {
            // Rows are added in list order, so the array keeps the order of the query result.
            result.put(ToJSONObject(map));
        }
        return result;
    }

    // 值为Map的转成JSONObject，值为列表的转成JSONArray，空值保留为JSON的null
    @SuppressWarnings("unchecked")
    private static JSONObject ToJSONObject(Map<String, Object> map)
    {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            Object value = entry.getValue();
            if (value == null)
                value = JSONObject.NULL;
            else if (value instanceof Map)
                value = ToJSONObject((Map<String, Object>) value);
            else if (value instanceof List)
                value = ToJSONArray((List<Map<String, Object>>) value);
            result.put(entry.getKey(), value);
        }
        return result;
    }
}
