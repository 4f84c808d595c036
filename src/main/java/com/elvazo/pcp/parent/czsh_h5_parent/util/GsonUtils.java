package com.elvazo.pcp.parent.czsh_h5_parent.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtils {

    private static final Gson GSON = new Gson();

    /**
     * Reads the JSON into an object of the class, or null when the JSON is empty or malformed.
     */
    public static <T> T jsonDeserializer(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
