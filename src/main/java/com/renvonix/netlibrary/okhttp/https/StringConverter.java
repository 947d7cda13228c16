/*
 * Gson adapter for ArrayList. Serialising writes the whole list as one JSON string made from its
 * toString text, and deserialising ignores the JSON and yields null.
 */
package com.renvonix.netlibrary.okhttp.https;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 将ArrayList序列化为其字符串形式，反序列化时返回null
 */
public class StringConverter implements JsonSerializer<ArrayList>, JsonDeserializer<ArrayList> {
    @Override
    public JsonElement serialize(ArrayList src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null || "null".equals(src)) {
            return null;
        }
        // toString gives the bracketed form, so a list holding a and b is written as the JSON
        // string "[a, b]" rather than as a JSON array.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public ArrayList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return null;
    }
}
