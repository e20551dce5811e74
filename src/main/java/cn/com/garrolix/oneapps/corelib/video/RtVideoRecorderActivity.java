/*
 * Full-screen camera screen that either takes one photo (camera_mode 1) or records one video of at
 * most max_second seconds (any other mode), then shows the result for the user to confirm or
 * discard. CameraX work goes through one RtCameraController bound to the activity lifecycle and
 * drawn in a PreviewView, while a CountDownTimer drives the elapsed-time label and stops recording
 * at the limit. Saved files come back through CameraX callbacks on worker threads. These record
 * the path in mMediaFilePath and the Uri in this activity's own intent, then switch to the UI
 * thread to show a looping TextureView playback or a Glide-loaded photo. Confirm returns RESULT_OK
 * with media_id and, when add_to_album is set, the output Uri, copying temporary files into
 * MediaStore first; discard deletes the pending file, and onPause deletes whatever path is still
 * pending.
 */
package cn.com.garrolix.oneapps.corelib.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ZoomState;
import androidx.camera.view.CameraController;
import androidx.camera.view.PreviewView;
import androidx.camera.view.RtCameraController;
import androidx.camera.view.video.OnVideoSavedCallback;
import androidx.camera.view.video.OutputFileOptions;
import androidx.camera.view.video.OutputFileResults;
import androidx.lifecycle.LiveData;

import cn.com.garrolix.oneapps.common.base.BaseHeadActivity;
import cn.com.garrolix.oneapps.common.util.FileUtils;
import cn.com.garrolix.oneapps.common.util.ScreenUtils;
import cn.com.garrolix.oneapps.common.util.ToastUtils;
import cn.com.garrolix.oneapps.corelib.R;
import cn.com.garrolix.oneapps.corelib.video.utils.RtCameraUtils;
import cn.com.garrolix.oneapps.corelib.video.widget.AnimSwitchCircleRectangleView;
import cn.com.garrolix.oneapps.corelib.video.widget.AutoScaleImageView;
import cn.com.garrolix.oneapps.corelib.video.widget.BottomConfirmLayout;
import cn.com.garrolix.oneapps.corelib.video.widget.TypeListener;

import com.bumptech.glide.Glide;
import com.luck.lib.camerax.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtVideoRecorderActivity extends BaseHeadActivity {
    private String TAG = getClass().getSimpleName();
    private ViewGroup mHeader;
    private ViewGroup mBottom;
    private ViewGroup mLoadingLayout;

    /**
     * Torch state the user asked for; flipped on each tap and passed to enableTorch.
     */
    private boolean isTorchOpened;
    private PreviewView mPreviewView;//使用这个展示，高效稳定
    private RtCameraController mRtCameraController;

    private TextureView mTextureView;
    private ImageView mPhotoImageView;

    private AutoScaleImageView mFocusImg;
    private ImageButton mCameraSwitchBtn;
    private TextView mTimeTv;

    private TextView mZoomRatioTv;
    private TextView mBottomZoomRatioTv;
    private BottomConfirmLayout mBottomConfirmLayout;

    /**
     * Lens currently selected; decides the front/back toggle and whether saved photos and the
     * texture transform are mirrored.
     */
    private int mLensFacing;
    private AnimSwitchCircleRectangleView mCaptureButton;
    private ExecutorService mExecutorService;
    /**
     * Which use case the last capture ran: set by recordVideo and takePicture, and read by
     * isImageCaptureEnabled to choose the image or video MediaStore table on confirm.
     */
    private int useCameraCases = CameraController.IMAGE_CAPTURE;

    private static final int TIME_INTERVAL = 1000;
    private static final int DEFAULT_MAX_SECOND = 60;
    private CountDownTimer mCountDownTimer;
    /**
     * Recording limit in seconds, taken from max_second; non-positive values fall back to 60.
     */
    private int mMaxSecond = DEFAULT_MAX_SECOND;
    /**
     * 1 means photo mode; any other value is handled as video, with 2 as the default.
     */
    private int mCameraMode = 2;

    private String mOutputPath;
    private boolean isAddToAlbum = false;
    private String mCurrentMediaId;
    /**
     * Absolute path of the file awaiting confirm or discard; onPause deletes whatever is still
     * here, so confirm and discard clear it first.
     */
    private String mMediaFilePath;
    private MediaPlayer mMediaPlayer;
    /**
     * Set in onPause and read by the video-saved callback: a video that finishes saving while
     * paused is deleted instead of shown, and the flag is then cleared.
     */
    private boolean isActivityOnPause = false;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, RtVideoRecorderActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        // Single-thread executor that receives photo callbacks; shut down in onDestroy.
        mExecutorService = Executors.newSingleThreadExecutor();
        // hasBackCamera and hasFrontCamera turn any throwable into false, so this yields
        // LENS_FACING_UNKNOWN when neither check succeeds.
        mLensFacing = getLensFacing();
        // Extras must be read before initViews, which picks use cases from mCameraMode, and before
        // the timer is built from mMaxSecond.
        getIntentData();
        initViews();
        initCountDownTimer();
    }

    private void getIntentData() {
        if(getIntent() != null){
            mCameraMode = getIntent().getIntExtra("camera_mode",2);
            mOutputPath = getIntent().getStringExtra("output_path");
            isAddToAlbum = getIntent().getBooleanExtra("add_to_album",false);
            mMaxSecond = getIntent().getIntExtra("max_second",DEFAULT_MAX_SECOND);
            if(mMaxSecond <= 0) {
                mMaxSecond = DEFAULT_MAX_SECOND;
            }
        }
    }

    protected void initViews() {
        mHeader = findViewById(R.id.video_recorder_header);
        mBottom = findViewById(R.id.bottom);
        mLoadingLayout = findViewById(R.id.loading_layout);
        mPreviewView = findViewById(R.id.camera_preview);
        mRtCameraController = new RtCameraController(this);
        mRtCameraController.bindToLifecycle(this);
        mRtCameraController.setOnPinchToZoomListener(this::changeZoomRatio);
        // Tap-to-focus animates the focus ring at the tapped point, cast to whole pixels.
        mRtCameraController.setOnTabToFocusListener((x, y) -> {
            mFocusImg.startAnim((int) x, (int) y);
        });
        //设置相机模式
        if(mCameraMode == 1) {
            mRtCameraController.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_AUTO);
            mRtCameraController.setEnabledUseCases(CameraController.IMAGE_CAPTURE);
        } else {
            mRtCameraController.setEnabledUseCases(CameraController.VIDEO_CAPTURE);
        }
        mPreviewView.setController(mRtCameraController);
         /* TextureView 播放 */
        mTextureView = findViewById(R.id.video_texture_view);
        mPhotoImageView = findViewById(R.id.photo_image_view);
        mFocusImg = findViewById(R.id.focus_img);
        mCameraSwitchBtn = findViewById(R.id.camera_switch_btn);
        mTimeTv = findViewById(R.id.time_tv);
        // The elapsed-time label only shows in mode 2.
        mTimeTv.setVisibility(mCameraMode != 2 ? View.GONE : View.VISIBLE);
        mZoomRatioTv = findViewById(R.id.zoom_ratio_tv);
        mBottomZoomRatioTv = findViewById(R.id.bottom_zoom_ratio_tv);
        mBottomZoomRatioTv.setText("1X");
        mBottomConfirmLayout = findViewById(R.id.bottom_confirm_Layout);
        mBottomConfirmLayout.setTypeListener(new TypeListener() {

            @Override
            public void cancel() {
                //返回监听
                onCancelMedia();
                // Discard deletes the pending file and clears the path so onPause has nothing left
                // to delete.
                FileUtils.delete(mMediaFilePath);
                mMediaFilePath = null;
            }

            @Override
            public void confirm() {
                onClickConfirmBtn();
            }
        });
        updateCameraUi();

        mCaptureButton = findViewById(R.id.capture_button);
        mCaptureButton.setOnClickListener(v -> onClickCaptureBtn());

        mCameraSwitchBtn.setOnClickListener(v -> onClickSwitchBtn());
        findViewById(R.id.torch_img).setOnClickListener(v -> onClickTorchBtn());
        // Closing cancels and finishes; any pending file is then deleted by onPause.
        findViewById(R.id.cancel_tv).setOnClickListener(v -> {
            onCancelMedia();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void onClickCaptureBtn() {
        if (mCameraMode == 2) {
            // The animation receives the state the button is about to enter: true when a recording
            // is about to start.
            mCaptureButton.startAnim(!mRtCameraController.isRecording());
            if (!mRtCameraController.isRecording()) {
                recordVideo();
                mCountDownTimer.start();
            } else {
                mCountDownTimer.cancel();
                // Stopping shows the confirm bar at once; the saved file arrives later through
                // onVideoSaved.
                mBottom.setVisibility(View.GONE);
                mBottomConfirmLayout.setVisibility(View.VISIBLE);
                mBottomConfirmLayout.startTypeBtnAnimator();
                stopRecord();
            }
        } else {
            mBottom.setVisibility(View.GONE);
            // The loading layout stays up until previewPhoto hides it on the UI thread.
            mLoadingLayout.setVisibility(View.VISIBLE);
            takePicture();
        }
    }

    private void onClickSwitchBtn() {
        // Switching lens is refused while recording.
        if (mRtCameraController.isRecording()) {
            ToastUtils.shortToast(this, "录制视频中不可切换摄像头");
            return;
        }
        /* 切换摄像头 */
        if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
            mLensFacing = CameraSelector.LENS_FACING_BACK;
        } else {
            mLensFacing = CameraSelector.LENS_FACING_FRONT;
        }
        mRtCameraController.setCameraSelector(
                new CameraSelector.Builder().requireLensFacing(mLensFacing).build()
        );
    }

    private void onClickTorchBtn() {
        // 闪光灯
        try {
            isTorchOpened = !isTorchOpened;
            if (mRtCameraController != null) {
                mRtCameraController.enableTorch(isTorchOpened);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onClickConfirmBtn(){
        // Cleared before finish so the delete in onPause leaves the confirmed file in place.
        mMediaFilePath = null;
        Intent intent = new Intent();
        intent.putExtra("media_id", mCurrentMediaId);
        if (isAddToAlbum) {
            // Must run before the extra is read on the next line: on a successful copy it replaces
            // EXTRA_OUTPUT with the MediaStore Uri; otherwise the Uri stored at capture time is
            // returned.
            mergeExternalStorageState(RtCameraUtils.getOutputPath(getIntent()));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        setResult(RESULT_OK,intent);
        finish();
    }

    private boolean isImageCaptureEnabled(){
        return useCameraCases == CameraController.IMAGE_CAPTURE;
    }

    @Override
    public void onBackPressed() {
        Log.w("RtMediaRecorderActivity", "----onBackPressed------>");
        mCountDownTimer.cancel();
        onCancelMedia();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        isActivityOnPause = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isActivityOnPause = true;
        // Pausing cancels the timer, stops any recording, resets the UI and deletes the pending
        // file, so coming back starts a fresh capture.
        mCountDownTimer.cancel();
        onCancelMedia();
        FileUtils.delete(mMediaFilePath);
        super.onPause();
    }

    private void initCountDownTimer() {
        // Total duration is the limit in milliseconds; for example 60 s gives 60000 ms, with one
        // tick per second.
        mCountDownTimer = new CountDownTimer(mMaxSecond * 1000, TIME_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed seconds derive from the remaining time: with a 60 s limit and 58600 ms
                // left, round(58.6) is 59, so second is 1 and the label shows 00:01.
                int second = mMaxSecond - Math.round(((float) millisUntilFinished) / 1000);
                // Minutes and seconds: the last tick of a 60 s limit shows "01:00", of 90 s "01:30".
                mTimeTv.setText(String.format(Locale.ROOT, "%02d:%02d", second / 60, second % 60));
            }

            @Override
            public void onFinish() {
                Log.w("RtMediaRecorderActivity", "CountDownTimer--->onFinish--->");
                // Only the default limit gets a final label here; other limits keep the text of
                // the last tick.
                if (mMaxSecond == DEFAULT_MAX_SECOND) {
                    mTimeTv.setText("01:00");
                }
                // Same UI steps as a manual stop in onClickCaptureBtn, run when the limit is
                // reached.
                mCaptureButton.startAnim(!mRtCameraController.isRecording());

                mBottom.setVisibility(View.GONE);
                mBottomConfirmLayout.setVisibility(View.VISIBLE);
                mBottomConfirmLayout.startTypeBtnAnimator();
                stopRecord();
            }
        };
    }

    public void onCancelMedia() {
        // Playback stops first, then recording is stopped and the capture UI restored; the pending
        // file itself is not deleted here.
        stopVideoPlay();
        resetState();
    }

    private void resetState() {
        try {
            // Any exception from stopping is printed so the view reset below still runs.
            stopRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHeader.setVisibility(View.VISIBLE);
        mBottom.setVisibility(View.VISIBLE);
        mTimeTv.setText("00:00");
        mCaptureButton.reset();
        mPreviewView.setVisibility(View.VISIBLE);
        mPhotoImageView.setVisibility(View.GONE);
        mPhotoImageView.setImageDrawable(null);
        mBottomConfirmLayout.setVisibility(View.GONE);
    }

    private void changeZoomRatio(LiveData<ZoomState> zoomRatioLiveData) {
        StringBuilder zoomRatioText = new StringBuilder();
        // One decimal in the default locale: a ratio of 2.345 becomes 2.3 and is shown as 2.3X.
        String zoomRatio = String.format("%.1f", zoomRatioLiveData.getValue().getZoomRatio());
        if (TextUtils.isEmpty(zoomRatio)) {
            return;
        }
        zoomRatioText.append(zoomRatio).append("X");
        mZoomRatioTv.setText(zoomRatioText.toString());
        mZoomRatioTv.setVisibility(View.VISIBLE);
        // The bottom label mirrors the top one.
        mBottomZoomRatioTv.setText(mZoomRatioTv.getText());
    }

    @SuppressLint("RestrictedApi")
    @SuppressWarnings("ConstantConditions")
    public void recordVideo() {
        useCameraCases = CameraController.VIDEO_CAPTURE;
        // A fresh UUID names the file and is returned as media_id on confirm.
        mCurrentMediaId = UUID.randomUUID().toString();
        File saveFile;
        // On Android 10 and later without an output path, the video goes to a temporary app file
        // that is copied into MediaStore only on confirm with add_to_album.
        if (isSaveExternal()) {
            saveFile = createTempFile(mCurrentMediaId, true);
        } else {
            saveFile = createOutFile(2, mCurrentMediaId, ".mp4", mOutputPath);
        }
        OutputFileOptions fileOptions = OutputFileOptions.builder(saveFile).build();
        mRtCameraController.setEnabledUseCases(CameraController.VIDEO_CAPTURE);
        File cameraFile = saveFile;
        // Each recording gets a new single-thread executor for its callback, separate from
        // mExecutorService, shut down once the callback has run.
        ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
        mRtCameraController.startRecording(
                fileOptions,
                recordExecutor,
                new OnVideoSavedCallback() {
                    @Override
                    public void onVideoSaved(@NonNull OutputFileResults outputFileResults) {
                        // Runs on recordExecutor, so UI work goes through the runOnUiThread in
                        // onFileSaved.
                        recordExecutor.shutdown();
                        // A save that completes after finish or during pause is deleted rather
                        // than shown.
                        if (!isFinishing() && !isActivityOnPause) {
                            mMediaFilePath = cameraFile.getAbsolutePath();
                            Uri savedUri = outputFileResults.getSavedUri();
                            // Falls back to a file Uri when CameraX reports no saved Uri.
                            savedUri = savedUri == null ? Uri.fromFile(cameraFile) : savedUri;
                            // The Uri is kept in this activity's intent, where onClickConfirmBtn
                            // reads it back.
                            putOutputUri(savedUri);
                            onFileSaved(savedUri);
                        } else {
                            FileUtils.delete(cameraFile);
                            isActivityOnPause = false;
                        }
                    }

                    @Override
                    public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {
                        recordExecutor.shutdown();
                        Log.i(TAG, message);
                        // Nothing was saved: the screen goes back to capture, as on a discard.
                        runOnUiThread(() -> {
                            mCountDownTimer.cancel();
                            onCancelMedia();
                            ToastUtils.longToast(RtVideoRecorderActivity.this, message);
                        });
                    }
                });
    }

    /**
     * 停止录制
     */
    private void stopRecord() {
        // Shared by manual stops, the timer's onFinish and resetState.
        mRtCameraController.stopRecording();
    }

    private void onFileSaved(Uri savedUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below Android 7 a new-picture broadcast is also sent.
            sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, savedUri));
        }
        // The mime type comes from the file extension; for example, a path ending in .mp4 maps to
        // video/mp4.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(savedUri.getPath()));
        File file = new File(savedUri.getPath());
        // Scanning makes the saved file visible to media queries; the callback only logs the
        // resulting Uri.
        MediaScannerConnection.scanFile(
                getApplicationContext(),
                new String[]{file.getAbsolutePath()},
                new String[]{mimeType},
                (path, uri) -> Log.d(TAG, "Image capture scanned into media store: " + uri));
        runOnUiThread(() -> {
            mTimeTv.setText("00:00");
            mTextureView.setVisibility(View.VISIBLE);
            // The camera preview is hidden 300 ms after the playback view is made visible.
            mPreviewView.postDelayed(() -> {
                mPreviewView.setVisibility(View.INVISIBLE);
            }, 300);
            mHeader.setVisibility(View.GONE);
            // Playback needs a ready SurfaceTexture; if it is not ready yet, the listener below
            // starts playback once it is.
            if (mTextureView.isAvailable()) {
                startVideoPlay(mMediaFilePath);
            } else {
                mTextureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        });
    }

    /**
     * Starts playback once the texture view's surface exists and ignores size and update events;
     * returning false on destroy leaves releasing the texture to the caller, per the TextureView
     * contract.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            startVideoPlay(mMediaFilePath);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

        }
    };

    private void startVideoPlay(String videoPath) {
        try {
            // One player is reused across previews: reset clears the previous source before the
            // new one is set.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }
            // Paths the helper reports as content are opened through a Uri with this context;
            // others are opened as a plain file path.
            if (com.yalantis.ucrop.util.FileUtils.isContent(videoPath)) {
                mMediaPlayer.setDataSource(this, Uri.parse(videoPath));
            } else {
                mMediaPlayer.setDataSource(videoPath);
            }
            Surface surface = new Surface(mTextureView.getSurfaceTexture());
            mMediaPlayer.setSurface(surface);
            // The player keeps its own reference to the surface.
            surface.release();
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Once the video size is known, landscape videos get a fitted view height.
            mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) ->
                    updateVideoViewSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight()));
            // prepareAsync below returns at once; playback starts in this prepared callback and
            // loops.
            mMediaPlayer.setOnPreparedListener(mp -> {
                mMediaPlayer.start();
            });
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopVideoPlay() {
        if (mMediaPlayer != null) {
            // Stops only while playing, then releases and nulls the player so the next preview
            // builds a new one.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mTextureView.setVisibility(View.GONE);
    }

    private void updateVideoViewSize(float videoWidth, float videoHeight) {
        // Only landscape videos resize: a 1920x1080 video in a 1080-pixel-wide view gives ratio
        // 0.5625 and a centered view 607 pixels tall, while portrait videos keep the existing
        // layout.
        if (videoWidth > videoHeight) {
            float videoAspectRatio = videoHeight / videoWidth;
            int height = (int) (mTextureView.getWidth() * videoAspectRatio);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mTextureView.setLayoutParams(params);
        }
    }

    private void updateCameraUi() {
        ViewGroup parent = (ViewGroup) mPreviewView.getParent();
        // Re-adding at index 0 makes the preview the first child, drawn beneath the header,
        // buttons and result views.
        parent.removeView(mPreviewView);
        parent.addView(mPreviewView, 0);
    }

    private int getLensFacing() {
        if (hasBackCamera()) {
            return CameraSelector.LENS_FACING_BACK;
        } else if (hasFrontCamera()) {
            return CameraSelector.LENS_FACING_FRONT;
        } else {
            return CameraSelector.LENS_FACING_UNKNOWN;
        }
    }

    private boolean hasBackCamera() {
        try {
            // Any throwable during the check counts as no camera.
            return mRtCameraController.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    private boolean hasFrontCamera() {
        try {
            return mRtCameraController.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors the given view horizontally about the screen centre for the front lens; for other
     * lenses the scale of 1 leaves it unchanged.
     */
    private void transformsTextureView(TextureView textureView) {
        Matrix matrix = new Matrix();
        int previewHeight = ScreenUtils.getScreenHeight();
        int previewWidth = ScreenUtils.getScreenWidth();
        /* 前置摄像头时需要镜像显示 */
        if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
            matrix.postScale(-1f, 1f, previewWidth * 1f / 2, previewHeight * 1f / 2);
        } else {
            matrix.postScale(1f, 1f, previewWidth * 1f / 2, previewHeight * 1f / 2);
        }
        textureView.setTransform(matrix);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the photo callback executor, cancels the timer and releases any player.
        mExecutorService.shutdown();
        super.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        stopVideoPlay();
    }

    /**
     * 拍照
     */
    @SuppressWarnings("ConstantConditions")
    public void takePicture() {
        // Marks image capture so that a later confirm inserts into the image MediaStore table.
        useCameraCases = CameraController.IMAGE_CAPTURE;
        mCurrentMediaId = UUID.randomUUID().toString();
        File saveFile;
        if (isSaveExternal()) {
            saveFile = createTempFile(mCurrentMediaId, false);
        } else {
            saveFile = createOutFile(1, mCurrentMediaId, ".jpeg", mOutputPath);
        }

        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // 将镜像用于前置摄像头
        metadata.setReversedHorizontal(mLensFacing == CameraSelector.LENS_FACING_FRONT);

        ImageCapture.OutputFileOptions options =
                new ImageCapture.OutputFileOptions.Builder(saveFile)
                        .setMetadata(metadata)
                        .build();

        File cameraFile = saveFile;
        mRtCameraController.takePicture(
                options,
                mExecutorService,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        // A photo saved after the activity started finishing is deleted and not
                        // shown.
                        if (isFinishing()) {
                            FileUtils.delete(cameraFile);
                            return;
                        }
                        Uri savedUri = outputFileResults.getSavedUri();
                        savedUri = savedUri == null ? Uri.fromFile(cameraFile) : savedUri;
                        putOutputUri(savedUri);
                        mMediaFilePath = cameraFile.getAbsolutePath();//获取当前图片
                        previewPhoto(savedUri);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        // A failed photo closes the screen, and the error toast is posted to the
                        // UI thread.
                        finish();
                        runOnUiThread(() -> {
                            ToastUtils.longToast(RtVideoRecorderActivity.this, exception.getMessage());
                        });
                        Log.e(TAG, "Photo capture failed: " + exception.getMessage(), exception);
                    }
                });
    }

    private void previewPhoto(Uri savedUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, savedUri));
        }
        runOnUiThread(() -> {
            mPhotoImageView.setVisibility(View.VISIBLE);
            // The preview hides 300 ms after the photo view appears; the loading layout shown at
            // capture goes away and the confirm bar animates in.
            mPreviewView.postDelayed(() -> {
                mPreviewView.setVisibility(View.INVISIBLE);
            }, 300);
            mHeader.setVisibility(View.GONE);
            Glide.with(this)
                    .load(savedUri)
                    .into(mPhotoImageView);

            mLoadingLayout.setVisibility(View.GONE);
            mBottomConfirmLayout.setVisibility(View.VISIBLE);
            mBottomConfirmLayout.startTypeBtnAnimator();
        });
    }

    private void putOutputUri(Uri outputUri) {
        // Writes into this activity's own intent, which serves as shared state between the save
        // callbacks and onClickConfirmBtn.
        getIntent().putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
    }

    private boolean isSaveExternal() {
        // True on Android 10 and later when no output_path was given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && TextUtils.isEmpty(mOutputPath);
    }

    private File createTempFile(String mediaId, boolean isRecordVideo) {
        // Temporary files sit in .TemporaryCamera under the app's external files dir; for example,
        // id abc for a video becomes .TemporaryCamera/abc.mp4.
        File rootAppDir = new File(getExternalFilesDir("").getAbsolutePath(), ".TemporaryCamera");
        if (!rootAppDir.exists()) {
            rootAppDir.mkdirs();
        }
        String fileName = mediaId + (isRecordVideo ? ".mp4" : ".jpeg");
        return new File(rootAppDir.getAbsolutePath(), fileName);
    }

    private File createOutFile(int cameraCase, String displayName, String suffix, String outputPath) {
        File rootDir;
        // Without an output path the file goes to DCIM/Camera when external storage is mounted, or
        // else to the folder RtCameraUtils.getRootDirFile gives for this camera case.
        if (TextUtils.isEmpty(outputPath)) {
            File baseDir;
            if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
                baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                rootDir = new File(baseDir.getAbsolutePath() + File.separator + "Camera" + File.separator);
            } else {
                baseDir = RtCameraUtils.getRootDirFile(this, cameraCase);
                rootDir = new File(baseDir.getAbsolutePath() + File.separator);
            }
            // Only the base directory is created here; the rootDir check below creates the Camera
            // subfolder.
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
        } else {
            // A given output path is used as the directory itself, not as a file name; a path with
            // no parent, such as a bare name, makes requireNonNull throw.
            rootDir = new File(outputPath);
            if(!Objects.requireNonNull(rootDir.getParentFile()).exists()) {
                rootDir.getParentFile().mkdirs();
            }
        }
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        boolean isEmpty = TextUtils.isEmpty(displayName);
        // 2 为视频，其余按图片处理
        if (cameraCase == 2) {
            if (TextUtils.isEmpty(suffix)) {
                suffix = ".mp4";
            }
            // An empty display name falls back to a DateUtils name with a VID_ or IMG_ prefix, and
            // an empty suffix falls back to .mp4 or .jpeg.
            String fileName = (isEmpty ? DateUtils.getCreateFileName("VID_") : displayName) + suffix;
            return new File(rootDir, fileName);
        } else {
            if (TextUtils.isEmpty(suffix)) {
                suffix = ".jpeg";
            }
            String fileName = (isEmpty ? DateUtils.getCreateFileName("IMG_") : displayName) + suffix;
            return new File(rootDir, fileName);
        }
    }

    private String mergeExternalStorageState(String inputOutputPath) {
        // Only temporary files are copied; otherwise the input path comes back unchanged.
        if (isSaveExternal()) {
            String outputPath = inputOutputPath;
            Uri shareUri = null;
            try {
                // The last capture type picks the image or video table.
                if (isImageCaptureEnabled()) {
                    ContentValues values = RtCameraUtils.buildImageContentValues(null, "image/jpeg");
                    shareUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    ContentValues values = RtCameraUtils.buildVideoContentValues(null,"video/mp4");
                    shareUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }
                // If the insert fails, the original path is returned and the intent keeps its
                // earlier Uri.
                if (shareUri == null) {
                    return inputOutputPath;
                }
                OutputStream outputStream = getContentResolver().openOutputStream(shareUri);
                FileInputStream inputStream = new FileInputStream(outputPath);
                // On a successful copy the temporary file is deleted, and the MediaStore Uri
                // replaces EXTRA_OUTPUT and becomes the return value; a failed copy or missing
                // file returns the input path.
                boolean isSuccess = RtCameraUtils.writeFileFromIS(inputStream, outputStream);
                if (isSuccess) {
                    RtCameraUtils.deleteFile(this, outputPath);
                    outputPath = shareUri.toString();
                    putOutputUri(shareUri);
                    return outputPath;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return inputOutputPath;
    }
}
