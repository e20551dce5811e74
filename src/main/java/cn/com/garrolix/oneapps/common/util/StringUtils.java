/*
 * Treats null and "" alike as empty; a string of only whitespace is not empty.
 */
package cn.com.garrolix.oneapps.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
