package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi;
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;
import java.util.UUID;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * downloadFile：serverId 对应的服务器文件下载到下载目录，返回 localId
 */
public class DownloadFileHandler extends AbstractBridgeHandler<DownloadFileHandler.InputParameter, DownloadFileHandler.OutputParameter> {
    private final Activity mActivity;

    public DownloadFileHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        if (inputParameter == null || TextUtils.isEmpty(inputParameter.serverId)) {
            callback.onError(-1, "serverId参数不能为空");
            return;
        }
        // The directory is chosen from AppSP.isOfflineMode when the call is made.
        File dir = AppSP.isOfflineMode() ? PathUtils.getOfflineDownloadDir(mActivity) : PathUtils.getCrmOnlineDownloadDir(mActivity);
        // A given fileName is cut to its last path segment, so "a/b/report.pdf" is saved as
        // "report.pdf". Without a fileName the serverId becomes the name, for example "abc123"
        // with no extension.
        String fileName = TextUtils.isEmpty(inputParameter.fileName) ? inputParameter.serverId : new File(inputParameter.fileName).getName();
        ProgressDialog dialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading));
        Single.fromCallable(() -> {
                    File target = new File(dir, fileName);
                    // Creates the download directory if it does not exist yet.
                    target.getParentFile().mkdirs();
                    // The stored path and name come from the File that downloadFile returns, not
                    // from target.
                    File file = GarrolixApi.downloadFile(inputParameter.serverId, target);
                    AppMedia media = new AppMedia();
                    // Each download gets a new random id, so downloading the same serverId twice
                    // creates two records.
                    media.setId("appfile://" + UUID.randomUUID().toString());
                    media.setType("file");
                    media.setPath(file.getAbsolutePath());
                    media.setName(file.getName());
                    media.setServerId(inputParameter.serverId);
                    AppMediaHelper.insert(media);
                    OutputParameter out = new OutputParameter();
                    out.localId = media.getId();
                    return out;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(dialog::dismiss)
                .subscribe(callback::onSuccess, e -> callback.onError(-1, e.getMessage()));
    }

    static class InputParameter {
        public String serverId;
        public String fileName;
    }

    static class OutputParameter {
        public String localId;
    }
}
