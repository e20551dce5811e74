/*
 * Removes one local media item: looks up the record for localId, deletes its file when a path is
 * stored, then deletes the row. An empty id or an unknown record is answered with error code -1.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.text.TextUtils;

import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;

/**
 * deleteFile：删除 localId 的记录和文件
 */
public class DeleteFileHandler extends AbstractBridgeHandler<DeleteFileHandler.InputParameter, Object> {

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Object> callback) {
        // A null input and a null or empty localId both take the same error path.
        String localId = inputParameter == null ? null : inputParameter.localId;
        if (TextUtils.isEmpty(localId)) {
            callback.onError(-1, "localId参数不能为空");
            return;
        }
        AppMedia media = AppMediaHelper.queryByMediaId(localId);
        if (media == null) {
            callback.onError(-1, "文件不存在: " + localId);
            return;
        }
        // The result of File.delete is not checked, so a missing or undeletable file still lets
        // the row be removed and success be reported.
        if (!TextUtils.isEmpty(media.getPath())) {
            new File(media.getPath()).delete();
        }
        AppMediaHelper.delete(localId);
        callback.onSuccess(null);
    }

    static class InputParameter {
        public String localId;
    }
}
