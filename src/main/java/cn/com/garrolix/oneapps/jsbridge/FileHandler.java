/*
 * Serves two bridge calls, chosen by the handler name given to the constructor. "previewFile"
 * opens the localId's file in another app through a FileProvider content Uri. Any other name
 * returns the file's id, display name, size in bytes and MIME type. Both paths first resolve the
 * record through requireMedia, which also checks that the file still exists. Lookup failures and a
 * missing viewer app become onError with code -1.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import cn.com.garrolix.oneapps.common.util.AppUtils;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;
import java.util.Locale;

/**
 * previewFile：用其他应用打开 localId 对应的文件（FileProvider）；getLocalFileInfo：文件名、大小、类型
 */
public class FileHandler extends AbstractBridgeHandler<FileHandler.InputParameter, FileHandler.OutputParameter> {
    private final Activity mActivity;
    private final String mHandlerName;

    public FileHandler(Activity activity, String handlerName) {
        this.mActivity = activity;
        this.mHandlerName = handlerName;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        try {
            AppMedia media = requireMedia(inputParameter == null ? null : inputParameter.localId);
            File file = new File(media.getPath());
            if ("previewFile".equals(mHandlerName)) {
                // The authority is the package name plus ".provider". getUriForFile throws
                // IllegalArgumentException unless a provider with that authority covers the file's
                // directory, and that exception is caught below.
                Uri uri = FileProvider.getUriForFile(mActivity, AppUtils.getPackageName(mActivity) + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, getMimeType(file.getName()));
                // Lets the receiving app read the content Uri, which it could not otherwise open.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(intent);
                callback.onSuccess(null);
            } else {
                OutputParameter out = new OutputParameter();
                out.localId = media.getId();
                // The stored name is preferred over the name on disk, and the MIME type is derived
                // from the name that is returned.
                out.name = TextUtils.isEmpty(media.getName()) ? file.getName() : media.getName();
                // The size is in bytes.
                out.size = file.length();
                out.type = getMimeType(out.name);
                callback.onSuccess(out);
            }
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            callback.onError(-1, e.getMessage());
        }
    }

    /**
     * localId 对应的媒体记录；localId 为空、无记录或文件已不存在时抛出 IllegalArgumentException
     */
    static AppMedia requireMedia(String localId) {
        if (TextUtils.isEmpty(localId)) {
            throw new IllegalArgumentException("localId参数不能为空");
        }
        AppMedia media = AppMediaHelper.queryByMediaId(localId);
        // isFile also rejects a path that now points to a directory.
        if (media == null || TextUtils.isEmpty(media.getPath()) || !new File(media.getPath()).isFile()) {
            throw new IllegalArgumentException("文件不存在: " + localId);
        }
        return media;
    }

    static String getMimeType(String fileName) {
        // The extension is the text after the last dot, lowercased with Locale.ROOT so the device
        // locale cannot change the letters. "Report.PDF" gives "pdf" and so "application/pdf". A
        // name with no dot yields -1 + 1 = 0, so the whole name is looked up as the extension.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown extension falls back to the wildcard type.
        return type == null ? "*/*" : type;
    }

    static class InputParameter {
        public String localId;
    }

    static class OutputParameter {
        public String localId;
        public String name;
        public long size;
        public String type;
    }
}
