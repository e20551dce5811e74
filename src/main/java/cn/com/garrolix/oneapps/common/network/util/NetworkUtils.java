/*
 * String and request-body helpers for network calls: normalizing base URLs, escaping header text
 * to ASCII, building form or JSON bodies from a parameter map, and joining URL segments.
 */
package cn.com.garrolix.oneapps.common.network.util;

import java.util.Map;

import cn.com.garrolix.oneapps.common.network.api.ApiConstants;
import cn.com.garrolix.oneapps.common.util.JsonUtils;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 网络请求相关的小工具
 */
public class NetworkUtils {

    /**
     * 只有主机没有路径时补上 /（Retrofit 的 baseUrl 需要）；null 返回空串
     */
    public static String checkHostUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        int host = url.indexOf("://");
        return host >= 0 && url.indexOf('/', host + 3) < 0 ? url + "/" : url;
    }

    /**
     * OkHttp 的请求头只接受可见 ASCII 字符，其他字符转成 \\uXXXX
     */
    public static String dealChineseChar(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c <= '\u001f' || c >= '\u007f') {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * 按 contentType 生成请求体："x-www-form-urlencoded" 或 JSON
     */
    public static RequestBody getRequestBody(String contentType, Map<String, ?> param) {
        if (ApiConstants.CONTENT_TYPE_X_WWW_FORM_URLENCODED.equals(contentType)) {
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, ?> entry : param.entrySet()) {
                // Null values are skipped; every other value is sent as its String.valueOf text.
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return builder.build();
        }
        // A prefix match, so a JSON content type with a charset suffix is still accepted. A null
        // or any other type throws IllegalArgumentException.
        if (contentType != null && contentType.startsWith(ApiConstants.CONTENT_TYPE_APPLICATION_JSON)) {
            return RequestBody.create(JsonUtils.toJsonString(param),
                    MediaType.parse(ApiConstants.CONTENT_TYPE_APPLICATION_JSON_CHARSET_UTF8));
        }
        throw new IllegalArgumentException(ApiConstants.CONTENT_TYPE_UNSUPPORTED + ": " + contentType);
    }

    /**
     * 拼接地址，两段之间只留一个 /
     */
    public static String combine(String base, String path) {
        if (base == null || base.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        boolean end = base.endsWith("/");
        boolean start = path.startsWith("/");
        if (end && start) {
            return base + path.substring(1);
        }
        // For example, combine("a/", "/b") and combine("a", "b") both give "a/b".
        return end || start ? base + path : base + "/" + path;
    }
}
