package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContracts;

import cn.com.garrolix.oneapps.common.widget.activityresult.RTActivityResult;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.ui.SignActivity;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.util.UUID;

/**
 * electronicSignature：打开签名界面，签名图片存入媒体库，返回其 localId（appimg://）；取消时 localId 为空。
 */
public class SignHandler extends AbstractBridgeHandler<Object, SignHandler.OutputParameter> {
    private final Context mContext;

    public SignHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<OutputParameter> callback) {
        RTActivityResult.launch(mContext, "electronicSignature", new ActivityResultContracts.StartActivityForResult(),
                new Intent(mContext, SignActivity.class), result -> {
                    OutputParameter out = new OutputParameter();
                    // Both checks are needed: a cancel gives a non-OK code, and data may be null
                    // even on OK; either way no media row is written.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        AppMedia media = new AppMedia();
                        // A fresh UUID gives each signature its own id.
                        media.setId("appimg://" + UUID.randomUUID().toString());
                        media.setType("image");
                        // Stored as given, so it is null if the extra is absent.
                        media.setPath(result.getData().getStringExtra(SignActivity.EXTRA_PATH));
                        AppMediaHelper.insert(media);
                        out.localId = media.getId();
                    }
                    callback.onSuccess(out);
                });
    }

    static class OutputParameter {
        public String localId;
    }
}
