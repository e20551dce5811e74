package cn.com.garrolix.oneapps.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.permission.PermissionUtils;
import cn.com.garrolix.oneapps.common.permission.RxPermissions;
import cn.com.garrolix.oneapps.common.util.FileUtils;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.corelib.video.RtVideoRecorderActivity;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;

/**
 * 拍摄视频（RtVideoRecorderActivity），视频存入媒体库，返回其 localId（appvideo://uuid）；取消时 localId 为空
 */
public class VideoHandler extends AbstractBridgeHandler<VideoHandler.InputParameter, VideoHandler.OutputParameter> {
    private final Activity mActivity;
    /**
     * Launching through this launcher routes the recorder's result to onResult.
     */
    private final ActivityResultLauncher<Intent> mLauncher;
    private Callback<OutputParameter> mCallback;
    /**
     * Null when the recording is saved to the album; otherwise the temp video folder that onResult
     * searches when the result carries no EXTRA_OUTPUT.
     */
    private File mOutputDir;

    public VideoHandler(ComponentActivity activity) {
        this.mActivity = activity;
        // 须在 Activity 的 onCreate 中构造
        this.mLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResult);
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter input, Callback<OutputParameter> callback) {
        // Kept before the permission request so that onResult, which runs in a later callback, can
        // answer the page.
        this.mCallback = callback;
        RxPermissions.withContext(mActivity).request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
            if (!granted) {
                // Denied permission counts as a cancel: the page gets an empty output, and the
                // user is shown the permission prompt.
                callback.onSuccess(new OutputParameter());
                PermissionUtils.alertPermissionRequestDialog(mActivity, R.string.tips_privilege_require_camera);
                return;
            }
            // Only an explicit true turns on album saving; a null input or a null flag means
            // false.
            boolean addToAlbum = input != null && Boolean.TRUE.equals(input.addToAlbum);
            Intent intent = new Intent(mActivity, RtVideoRecorderActivity.class);
            intent.putExtra("camera_mode", 2);
            // A null input or a null maxDuration is sent as 0.
            intent.putExtra("max_second", input == null || input.maxDuration == null ? 0 : input.maxDuration);
            intent.putExtra("add_to_album", addToAlbum);
            // 存入相册时由录像界面决定位置（结果中带 EXTRA_OUTPUT），否则录到应用的临时目录
            mOutputDir = addToAlbum ? null : new File(PathUtils.getTempDir(mActivity), "video");
            if (mOutputDir != null) {
                intent.putExtra("output_path", mOutputDir.getAbsolutePath());
            }
            mLauncher.launch(intent);
        });
    }

    private void onResult(ActivityResult result) {
        // The callback is taken and cleared first, so a result that arrives with no pending
        // request is ignored.
        Callback<OutputParameter> callback = mCallback;
        mCallback = null;
        if (callback == null) {
            return;
        }
        OutputParameter out = new OutputParameter();
        Intent data = result.getData();
        // A non-OK result, missing data or a missing media_id extra all count as a cancel,
        // answered with an output whose localId is null.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getStringExtra("media_id") == null) {
            callback.onSuccess(out);
            return;
        }
        String mediaId = data.getStringExtra("media_id");
        Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file;
        // Without EXTRA_OUTPUT the file is looked up as <media_id>.mp4 in the folder chosen in
        // handle, e.g. media_id abc gives <temp>/video/abc.mp4.
        if (uri == null) {
            file = new File(mOutputDir, mediaId + ".mp4");
        } else if ("file".equals(uri.getScheme())) {
            // A file Uri already names a readable local path, so it is used in place.
            file = new File(uri.getPath());
        } else {
            // 相册中的视频拷贝一份到临时目录供页面读取
            file = new File(PathUtils.getTempDir(mActivity), mediaId + ".mp4");
            FileUtils.copy(uri, file);
        }
        // 录制失败（如相机不可用）时没有文件，按取消处理
        if (!file.exists()) {
            callback.onSuccess(out);
            return;
        }
        AppMedia media = new AppMedia();
        media.setId("appvideo://" + mediaId);
        media.setType("video");
        media.setPath(file.getAbsolutePath());
        media.setName(file.getName());
        AppMediaHelper.insert(media);
        out.localId = media.getId();
        callback.onSuccess(out);
    }

    static class InputParameter {
        // 最长录制秒数，空或不大于 0 时为 60 秒
        public Integer maxDuration;
        public Boolean addToAlbum;
    }

    static class OutputParameter {
        /**
         * Stays null on every cancel, denial or missing-file path.
         */
        public String localId;
    }
}
