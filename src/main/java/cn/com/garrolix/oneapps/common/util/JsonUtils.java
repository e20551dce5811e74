/*
 * Converts between JSON text and objects through one shared Gson instance; CorpSP uses it, for
 * example, to store a Corp as a string.
 */
package cn.com.garrolix.oneapps.common.util;

import com.google.gson.Gson;

/**
 * JSON 序列化/反序列化
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}
