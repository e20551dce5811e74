/*
 * Supplies the process's Application without any setup call, by reflection on ActivityThread. Also
 * provides a reversible character scramble keyed by a fixed string.
 */
package cn.com.garrolix.oneapps.common.util;

import android.app.Application;

/**
 * 通用工具：全局 Application 与简单的字符串扰乱
 */
public class Utils {

    private static final String XOR_KEY = "cn.com.garrolix.oneapps";

    /**
     * 获取当前进程的 Application，无需初始化（通过 ActivityThread 反射获取）
     */
    public static Application getApp() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Reflection failures become an unchecked exception, so callers do not handle checked
            // reflection exceptions.
            throw new IllegalStateException("application not found", e);
        }
    }

    /**
     * 异或扰乱（只改每个字符的低 5 位，结果仍是可存储的字符），执行两次得到原文；null 原样返回
     */
    public static String xorEncrypt(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Masking the key character with 0x1F flips only the lowest five bits, and XOR with
            // the same value twice cancels out, so xorEncrypt(xorEncrypt(s)) equals s.
            chars[i] = (char) (chars[i] ^ (XOR_KEY.charAt(i % XOR_KEY.length()) & 0x1F));
        }
        return new String(chars);
    }
}
