package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.concurrent.atomic.AtomicReference;

/**
 * scanQRCode：打开扫码界面（zxing-android-embedded），返回扫到的文本 resultStr；取消时 resultStr 为空。
 */
public class ScanQRCodeHandler extends AbstractBridgeHandler<ScanQRCodeHandler.InputParameter, ScanQRCodeHandler.OutputParameter> {
    private final Activity mActivity;

    public ScanQRCodeHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        AtomicReference<ActivityResultLauncher<ScanOptions>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) mActivity).getActivityResultRegistry().register("scanQRCode",
                new ScanContract(), result -> {
                    launcher.get().unregister();
                    OutputParameter out = new OutputParameter();
                    out.resultStr = result.getContents();
                    callback.onSuccess(out);
                }));
        launcher.get().launch(new ScanOptions().setPrompt("").setBeepEnabled(false).setOrientationLocked(false));
    }

    static class InputParameter {
    }

    static class OutputParameter {
        public String resultStr;
    }
}
