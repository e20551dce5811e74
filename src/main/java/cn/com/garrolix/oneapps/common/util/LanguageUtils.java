/*
 * Reads the device's first preferred locale from the system Resources rather than the app's, and
 * formats a Locale as a BCP 47 tag such as zh-CN.
 */
package cn.com.garrolix.oneapps.common.util;

import android.content.res.Resources;

import java.util.Locale;

/**
 * 语言标识工具，语言标识为 BCP 47 格式，如 zh-CN、en-US
 */
public class LanguageUtils {

    /**
     * 系统设置的语言
     */
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static String getLanguageCode(Locale locale) {
        return locale.toLanguageTag();
    }
}
