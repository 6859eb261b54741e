// Replaces the BeautyCircle model library's Model: Gson-backed JSON (de)serialisation base.
package com.perfectcorp.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonSerializer<Uri>) (uri, type, context) -> new JsonPrimitive(uri.toString()))
            .registerTypeHierarchyAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString()))
            .create();

    public static <T> T fromJson(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJson(Class<T> type, JSONObject json) {
        return json == null ? null : fromJson(type, json.toString());
    }

    public static <T> ArrayList<T> parseList(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonArray()) {
                return null;
            }
            ArrayList<T> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(GSON.fromJson(item, type));
            }
            return list;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> ArrayList<T> parseList(Class<T> type, JSONArray json) {
        return json == null ? null : parseList(type, json.toString());
    }

    public static <T> JSONMap<T> parseJsonMap(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return new JSONMap<>();
        }
        try {
            Type mapType = TypeToken.getParameterized(LinkedHashMap.class, String.class, type).getType();
            Map<String, T> map = GSON.fromJson(json, mapType);
            JSONMap<T> result = new JSONMap<>();
            if (map != null) {
                result.putAll(map);
            }
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }

    public static class JSONMap<T> extends LinkedHashMap<String, T> {
    }
}
