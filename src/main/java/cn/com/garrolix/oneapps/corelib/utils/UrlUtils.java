/*
 * Passes URL joining on to NetworkUtils.combine in the network package, giving callers here a
 * local entry point.
 */
package cn.com.garrolix.oneapps.corelib.utils;

import cn.com.garrolix.oneapps.common.network.util.NetworkUtils;

/**
 * URL 工具
 */
public class UrlUtils {

    /**
     * 拼接地址与路径，中间恰好一个 /
     */
    public static String combine(String baseUrl, String path) {
        return NetworkUtils.combine(baseUrl, path);
    }
}
