// Replaces the maker's common library (com.pf.common.utility.ObjectMaps): an object's Gson fields as a map of texts.
package com.pf.common.utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pf.common.gson.GsonHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ObjectMaps {

    private ObjectMaps() {
    }

    /** Each non-null field (by its Gson name) with its value as text; nested values as JSON. */
    public static Map<String, String> toMap(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        JsonElement tree = GsonHolder.GSON.toJsonTree(object);
        if (tree.isJsonObject()) {
            JsonObject json = tree.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return map;
    }
}
