package cn.com.garrolix.oneapps.corelib.utils;

/**
 * URL 工具
 */
public class UrlUtils {

    /**
     * 拼接地址与路径，中间恰好一个 /
     */
    public static String combine(String baseUrl, String path) {
        String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        String tail = path == null ? "" : path.replaceAll("^/+", "");
        return base + "/" + tail;
    }
}
