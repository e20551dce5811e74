/*
 * Adapts string-based JavaScript bridge calls into typed handlers. handler parses the JSON payload
 * into the subclass's input type and passes it to handle along with a callback. That callback
 * wraps either the output or an error code and message in a BridgeResult, serialized back to JSON
 * for the CallBackFunction. Subclasses supply both the processing and the input class, and a reply
 * is sent only when handle invokes the callback.
 */
package cn.com.garrolix.oneapps.webview.handler;

import cn.com.garrolix.oneapps.common.util.JsonUtils;
import cn.com.garrolix.oneapps.common.util.StringUtils;
import cn.com.garrolix.oneapps.webview.BridgeHandler;
import cn.com.garrolix.oneapps.webview.BridgeResult;
import cn.com.garrolix.oneapps.webview.CallBackFunction;
import cn.com.garrolix.oneapps.webview.callback.Callback;

/**
 * 处理JavaScript Bridge的Handler抽象
 */
public abstract class AbstractBridgeHandler<InputParameter, OutputParameter> implements BridgeHandler {

    @Override
    public void handler(String data, final CallBackFunction function) {
        // 将JSON转换为inputParameter
        // 解析出InputParamter的类型
        InputParameter inputParameter = null;
        // Null or empty data passes a null inputParameter to handle, so subclasses must accept
        // null.
        if (!StringUtils.isNullOrEmpty(data)) {
            // Subclasses supply the class explicitly because the generic type is erased at
            // runtime.
            Class<InputParameter> clazz = getInputParameterType();
            inputParameter = JsonUtils.fromJson(data, clazz);
        }
        // inputParameter就绪

        handle(inputParameter, new Callback<OutputParameter>() {
            // May run after handler has already returned, if the subclass completes its work
            // asynchronously.
            @Override
            public void onSuccess(OutputParameter output) {
                // 获得output之后将其封装返回
                BridgeResult result = BridgeResult.ok(output);
                function.onCallBack(JsonUtils.toJsonString(result));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                BridgeResult<String> result = BridgeResult.error(errorCode, errorMessage);
                // Success and error replies reach the same CallBackFunction, so the page
                // distinguishes them by the BridgeResult contents.
                function.onCallBack(JsonUtils.toJsonString(result));
            }
        });
    }

    /**
     * 处理数据并输出回调
     */
    public abstract void handle(InputParameter inputParameter, Callback<OutputParameter> callback);

    /**
     * 获得inputParameter的类型
     */
    public abstract Class<InputParameter> getInputParameterType();
}
