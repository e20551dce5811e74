/*
 * Builds a multipart form from plain fields and files, posts it with the shared application
 * OkHttpClient and returns the response text. The call blocks the thread until the whole response
 * is read.
 */
package cn.com.garrolix.oneapps.common.network.upload;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import cn.com.garrolix.oneapps.common.network.api.ApiController;
import cn.com.garrolix.oneapps.common.network.api.exception.WebApiException;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * multipart 上传，使用应用的 OkHttpClient（同步，需在子线程调用）
 */
public class UploadUtils {

    /**
     * @return 服务器返回的 JSON 文本；非 2xx 时抛出 WebApiException
     */
    public static String uploadMobileOneFiles(String url, List<UploadItem> uploadItems,
                                              Map<String, String> headerParams, Map<String, String> param) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Plain fields go in first, then every file under the same part name "file", so several
        // files arrive as repeated parts.
        for (Map.Entry<String, String> entry : param.entrySet()) {
            body.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (UploadItem item : uploadItems) {
            body.addFormDataPart("file", item.fileName,
                    RequestBody.create(item.file, MediaType.parse("application/octet-stream")));
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        for (Map.Entry<String, String> entry : headerParams.entrySet()) {
            request.header(entry.getKey(), entry.getValue());
        }
        try (Response response = ApiController.getOkHttpClient().newCall(request.build()).execute()) {
            // The body is read before the status check so that the failure message can include the
            // server's reply text; a missing body reads as empty.
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new WebApiException("HTTP " + response.code() + ": " + text);
            }
            return text;
        }
    }
}
