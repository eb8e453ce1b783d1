/*
 * Null-tolerant helpers for Gson trees: the In lookups return null when a key is missing or holds
 * another type, while the At variants create and attach an empty container instead, which needs a
 * non-null parent. Array membership works on primitive string values, compared case-insensitively,
 * and number and text reads fall back instead of throwing.
 */
package com.nornelio.dmzsparking.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Helpers for locating and editing values in JSON documents.
 */
final class JsonEdits {
    private JsonEdits() {}

    static JsonObject objectIn(JsonObject parent,String key) {
        // A null parent or a value of another JSON type yields null.
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static JsonArray arrayIn(JsonObject parent,String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    static JsonObject objectAt(JsonObject parent,String key) {
        JsonObject value = objectIn(parent,key);
        // A primitive or array stored under the key is replaced by the new empty object.
        if (value == null) { value = new JsonObject(); parent.add(key,value); }
        return value;
    }

    static JsonArray arrayAt(JsonObject parent,String key) {
        JsonArray value = arrayIn(parent,key);
        if (value == null) { value = new JsonArray(); parent.add(key,value); }
        return value;
    }

    static boolean holds(JsonArray values,String id) {
        for (JsonElement value : values) {
            // Only primitive elements are compared, so "Gold" matches "gold" while nested objects
            // and arrays are skipped.
            if (value.isJsonPrimitive() && id.equalsIgnoreCase(value.getAsString())) return true;
        }
        return false;
    }

    static boolean add(JsonArray values,String id) {
        // Returns false and leaves the array unchanged when the id is already present in any
        // casing.
        if (holds(values,id)) return false; values.add(id); return true;
    }

    /** Removes every case-insensitive occurrence; relative order is retained. */
    static boolean remove(JsonArray values,String id) {
        boolean removed = false;
        // Walking from the end keeps earlier indices valid after each removal.
        for (int i = values.size() - 1; i >= 0; i--) {
            JsonElement value = values.get(i);
            if (value.isJsonPrimitive() && id.equalsIgnoreCase(value.getAsString())) {
                values.remove(i); removed = true;
            }
        }
        return removed;
    }

    static boolean isNumber(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }

    static boolean isInt(JsonElement value,int expected) {
        // The comparison is done on doubles, so 3.0 matches 3 but 3.5 does not.
        return isNumber(value) && value.getAsDouble() == expected;
    }

    static double number(JsonObject object,String key,double fallback) {
        // The object must be non-null; missing or non-numeric values return the fallback.
        JsonElement value = object.get(key);
        return isNumber(value) ? value.getAsDouble() : fallback;
    }

    static String text(JsonObject object,String key) {
        JsonElement value = object.get(key);
        // A missing or non-primitive value gives an empty string.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** Returns either the element itself as an array or the object's "prices" array. */
    static JsonArray prices(JsonElement element) {
        // Returns null for null input, for primitives, and for objects without a "prices" array.
        if (element == null) return null;
        if (element.isJsonArray()) return element.getAsJsonArray();
        return element.isJsonObject() ? arrayIn(element.getAsJsonObject(),"prices") : null;
    }
}
