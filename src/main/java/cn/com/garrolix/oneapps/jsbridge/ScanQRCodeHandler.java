/*
 * Opens the zxing scanner through RTActivityResult under the key scanQRCode, with no prompt, no
 * beep and orientation unlocked. It answers with the scanned text in resultStr and reports success
 * in every case.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;

import cn.com.garrolix.oneapps.common.widget.activityresult.RTActivityResult;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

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
        RTActivityResult.launch(mActivity, "scanQRCode", new ScanContract(),
                new ScanOptions().setPrompt("").setBeepEnabled(false).setOrientationLocked(false), result -> {
                    OutputParameter out = new OutputParameter();
                    // There is no error branch, so the page tells a cancelled scan apart only by
                    // the missing text.
                    out.resultStr = result.getContents();
                    callback.onSuccess(out);
                });
    }

    /**
     * Empty, since the scan takes no options from the page.
     */
    static class InputParameter {
    }

    static class OutputParameter {
        public String resultStr;
    }
}
