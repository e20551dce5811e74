/*
 * Chooses the app language from the code stored in AppSP, falling back to the system locale. It
 * applies the language either by changing existing Resources (setLanguage) or by wrapping a
 * Context in a new configuration (attachBaseContext).
 */
package cn.com.garrolix.oneapps.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;

/**
 * 应用内语言切换：保存的语言标识优先，未设置时跟随系统
 */
public class RTLanguageUtils {

    /**
     * 应用当前使用的语言
     */
    public static Locale getLocale(Context context) {
        String languageCode = AppSP.getLanguageCode(context);
        if (StringUtils.isNullOrEmpty(languageCode)) {
            return LanguageUtils.getSystemLocale();
        }
        // 兼容 zh_CN 形式
        return Locale.forLanguageTag(languageCode.replace('_', '-'));
    }

    /**
     * 把语言应用到 context 及其 Application 的资源上
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Context context, Locale locale) {
        Locale.setDefault(locale);
        Context app = context.getApplicationContext();
        // The Application is updated as well unless it is the same object as context, so both
        // resource sets switch and neither is updated twice.
        for (Context c : app == null || app == context ? new Context[]{context} : new Context[]{context, app}) {
            Resources resources = c.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * Activity.attachBaseContext 中使用，返回使用应用语言的 context
     */
    public static Context attachBaseContext(Context context) {
        // The configuration is copied so that setting the locale does not alter the original
        // Context's resources.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getLocale(context));
        return context.createConfigurationContext(configuration);
    }
}
