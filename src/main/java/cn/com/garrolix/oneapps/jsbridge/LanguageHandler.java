/*
 * Serves two bridge names with one class, chosen by the name given at construction. setLanguage
 * first stores the code and applies the resulting locale, then both names report the stored code.
 * When no code is stored, they fall back to the system locale's code.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.common.util.LanguageUtils;
import cn.com.garrolix.oneapps.common.util.RTLanguageUtils;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * getLanguage：应用的语言标识（未设置时取系统语言）；setLanguage：保存并应用语言
 */
public class LanguageHandler extends AbstractBridgeHandler<LanguageHandler.Parameter, LanguageHandler.Parameter> {
    private final Context mContext;
    private final String mHandlerName;

    public LanguageHandler(Context context, String handlerName) {
        this.mContext = context;
        this.mHandlerName = handlerName;
    }

    @Override
    public Class<Parameter> getInputParameterType() {
        return Parameter.class;
    }

    @Override
    public void handle(Parameter inputParameter, Callback<Parameter> callback) {
        // Any handler name other than setLanguage is treated as a read, so getLanguage skips this
        // block.
        if ("setLanguage".equals(mHandlerName)) {
            if (inputParameter == null || TextUtils.isEmpty(inputParameter.languageCode)) {
                callback.onError(-1, "languageCode参数不能为空");
                return;
            }
            AppSP.setLanguageCode(mContext, inputParameter.languageCode);
            // Storing comes first; the locale applied is whatever RTLanguageUtils.getLocale
            // returns afterwards.
            RTLanguageUtils.setLanguage(mContext, RTLanguageUtils.getLocale(mContext));
        }
        Parameter out = new Parameter();
        out.languageCode = AppSP.getLanguageCode(mContext);
        // An empty stored value falls back to the system locale's code, and that fallback is not
        // saved.
        if (TextUtils.isEmpty(out.languageCode)) {
            out.languageCode = LanguageUtils.getLanguageCode(LanguageUtils.getSystemLocale());
        }
        callback.onSuccess(out);
    }

    static class Parameter {
        public String languageCode;
    }
}
