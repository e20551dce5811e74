/*
 * A Dialog whose only content is an indeterminate ProgressBar in the given theme.
 */
package cn.com.garrolix.oneapps.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

/**
 * 页面加载时显示的转圈对话框（样式 R.style.LoadingDialog）
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(new ProgressBar(context));
        // Only touches outside are blocked, so the back key can still cancel it.
        setCanceledOnTouchOutside(false);
    }
}
