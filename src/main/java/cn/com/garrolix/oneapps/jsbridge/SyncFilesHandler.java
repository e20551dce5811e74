/*
 * Uploads the media behind a list of local ids and answers with server ids in the same order.
 * handle checks the list on the calling thread, shows a progress dialog and runs the loop on an io
 * thread. Each id is resolved with FileHandler.requireMedia, and only records without a server id
 * go through UploadFileHandler.upload. The answer or the error message comes back on the main
 * thread.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * syncFiles：把页面列出的离线文件上传，按 localIds 的顺序返回 serverIds；已上传过的不再上传
 */
public class SyncFilesHandler extends AbstractBridgeHandler<SyncFilesHandler.InputParameter, SyncFilesHandler.OutputParameter> {
    private final Activity mActivity;

    public SyncFilesHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        // A null input, null list or empty list fails at once with code -1, before any dialog is
        // shown.
        if (inputParameter == null || inputParameter.localIds == null || inputParameter.localIds.isEmpty()) {
            callback.onError(-1, "localIds参数不能为空");
            return;
        }
        ProgressDialog dialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading));
        Single.fromCallable(() -> {
                    OutputParameter out = new OutputParameter();
                    out.serverIds = new ArrayList<>();
                    // Ids are handled one by one; the first exception ends the loop, and the page
                    // gets only its message, not a partial list.
                    for (String localId : inputParameter.localIds) {
                        AppMedia media = FileHandler.requireMedia(localId);
                        // Example: for [a, b] where only b already has a server id, only a is
                        // uploaded, and the answer is [a's new id, b's stored id].
                        out.serverIds.add(TextUtils.isEmpty(media.getServerId()) ? UploadFileHandler.upload(media) : media.getServerId());
                    }
                    return out;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(dialog::dismiss)
                .subscribe(callback::onSuccess, e -> callback.onError(-1, e.getMessage()));
    }

    static class InputParameter {
        public List<String> localIds;
    }

    static class OutputParameter {
        public List<String> serverIds;
    }
}
