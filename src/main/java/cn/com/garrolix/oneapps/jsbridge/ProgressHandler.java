/*
 * Keeps one progress dialog across the showProgress and closeProgress instances through static
 * fields, with sOwner recording the context that created it. showProgress reuses or creates the
 * dialog, sets the message and shows it. closeProgress dismisses the dialog and forgets it. Both
 * names report success every time.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.app.ProgressDialog;
import android.content.Context;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * showProgress：显示带消息的进度框；closeProgress：关闭它
 */
public class ProgressHandler extends AbstractBridgeHandler<ProgressHandler.InputParameter, Object> {
    // showProgress 与 closeProgress 是两个实例，共用同一个对话框
    private static ProgressDialog sDialog;
    /**
     * Compared by identity with the calling context to decide whether sDialog still belongs to
     * this screen.
     */
    private static Context sOwner;
    private final Context mContext;
    private final String mHandlerName;

    public ProgressHandler(Context context, String handlerName) {
        this.mContext = context;
        this.mHandlerName = handlerName;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Object> callback) {
        // 页面重建后旧对话框随旧 Activity 销毁
        if (sOwner != mContext) {
            // Only the reference is dropped; the old dialog is not dismissed here.
            sDialog = null;
        }
        if ("closeProgress".equals(mHandlerName) && sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
        if ("showProgress".equals(mHandlerName)) {
            // A second showProgress while the dialog exists only changes its message instead of
            // stacking another dialog.
            if (sDialog == null) {
                sDialog = new ProgressDialog(mContext);
                sDialog.setCancelable(false);
                sOwner = mContext;
            }
            String message = inputParameter == null ? null : inputParameter.message;
            sDialog.setMessage(message == null ? mContext.getString(R.string.loading) : message);
            sDialog.show();
        }
        callback.onSuccess(null);
    }

    static class InputParameter {
        public String message;
    }
}
