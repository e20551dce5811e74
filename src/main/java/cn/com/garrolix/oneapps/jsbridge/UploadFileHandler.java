/*
 * Uploads the file behind one local media id and answers with its server id. handle reads the id,
 * then on an io thread resolves the record with FileHandler.requireMedia and passes it to upload.
 * The result, or any thrown exception's message with code -1, is delivered on the main thread.
 * upload is also called by SyncFilesHandler; it sends the file, sets the returned id on the record
 * and passes the record to AppMediaHelper.insert.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.text.TextUtils;

import cn.com.garrolix.oneapps.common.network.api.GarrolixApi;
import cn.com.garrolix.oneapps.common.network.upload.UploadItem;
import cn.com.garrolix.oneapps.common.network.upload.UploadMobileOneFileResponse;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;
import java.util.Collections;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * uploadFile：localId 对应的文件上传到服务器，返回 serverId（uploadImage、uploadVoice 同此）
 */
public class UploadFileHandler extends AbstractBridgeHandler<UploadFileHandler.InputParameter, UploadFileHandler.OutputParameter> {

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        // A null input gives a null id, which still goes to requireMedia inside the callable, so
        // whatever happens there is reported through the callback.
        String localId = inputParameter == null ? null : inputParameter.localId;
        Single.fromCallable(() -> {
                    OutputParameter out = new OutputParameter();
                    out.serverId = upload(FileHandler.requireMedia(localId));
                    return out;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, e -> callback.onError(-1, e.getMessage()));
    }

    /**
     * 上传文件并把 serverId 记入媒体记录；阻塞，需在后台线程调用
     */
    static String upload(AppMedia media) {
        File file = new File(media.getPath());
        // The stored name wins; with none, the file's own name is sent, e.g. an unnamed record
        // with path /tmp/video/ab.mp4 is uploaded as ab.mp4.
        String name = TextUtils.isEmpty(media.getName()) ? file.getName() : media.getName();
        // The call blocks until the server answers, which is why both callers run it on an io
        // thread.
        UploadMobileOneFileResponse response = GarrolixApi.uploadFiles(Collections.singletonList(new UploadItem(name, file)));
        media.setServerId(response.id);
        AppMediaHelper.insert(media);
        return response.id;
    }

    static class InputParameter {
        public String localId;
    }

    static class OutputParameter {
        public String serverId;
    }
}
