/*
 * Shows the page's image urls in ImagePreviewDialog, selecting the entry equal to current, and
 * reports success as soon as the dialog is shown, not when it closes.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;

import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;
import cn.com.garrolix.oneapps.widget.ImagePreviewDialog;

import java.util.List;

/**
 * previewImage：urls 全屏预览，从 current 开始
 */
public class PreviewImageHandler extends AbstractBridgeHandler<PreviewImageHandler.InputParameter, Object> {
    private final Context mContext;

    public PreviewImageHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Object> callback) {
        // A null or empty urls list fails with error -1 before any dialog is made.
        if (inputParameter == null || inputParameter.urls == null || inputParameter.urls.isEmpty()) {
            callback.onError(-1, "urls参数不能为空");
            return;
        }
        ImagePreviewDialog dialog = new ImagePreviewDialog(mContext);
        dialog.setUrls(inputParameter.urls);
        // indexOf returns -1 when current is null or absent, which max turns into 0; for urls [a,
        // b, c] and current b the index is 1.
        dialog.setSelectedIndex(Math.max(0, inputParameter.urls.indexOf(inputParameter.current)));
        dialog.show();
        callback.onSuccess(null);
    }

    static class InputParameter {
        public String current;
        public List<String> urls;
    }
}
