/*
 * Serializes any object to JSON with a single Gson instance that is reused across calls.
 */
package cn.com.garrolix.oneapps.common.util;

import com.google.gson.Gson;

/**
 * Gson 工具
 */
public class GsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
