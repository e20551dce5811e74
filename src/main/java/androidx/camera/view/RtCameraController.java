package androidx.camera.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ZoomState;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.video.AudioConfig;
import androidx.camera.view.video.OnVideoSavedCallback;
import androidx.camera.view.video.OutputFileOptions;
import androidx.camera.view.video.OutputFileResults;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import java.util.concurrent.Executor;

/**
 * 项目自己的相机控制器（同 LifecycleCameraController，绑定到生命周期），放在 CameraX 的包内以便继承 CameraController；
 * 另加缩放/对焦回调与旧版的录像接口（OutputFileOptions + OnVideoSavedCallback）。
 */
public class RtCameraController extends CameraController {
    private static final String TAG = "RtCameraController";
    private final Context mContext;
    private LifecycleOwner mLifecycleOwner;
    private OnPinchToZoomListener mOnPinchToZoomListener;
    private OnTabToFocusListener mOnTabToFocusListener;

    public interface OnPinchToZoomListener {
        void onPinchToZoom(LiveData<ZoomState> zoomState);
    }

    public interface OnTabToFocusListener {
        void onTabToFocus(float x, float y);
    }

    public RtCameraController(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public void bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        startCameraAndTrackStates();
    }

    @Override
    Camera startCamera() {
        if (mLifecycleOwner == null || mCameraProvider == null) {
            Log.d(TAG, "Lifecycle or CameraProvider is not ready.");
            return null;
        }
        if (!hasCamera(mCameraSelector)) {
            Log.d(TAG, "No camera for the selector.");
            return null;
        }
        UseCaseGroup useCaseGroup = createUseCaseGroup();
        if (useCaseGroup == null) {
            return null;
        }
        return mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, useCaseGroup);
    }

    public void setOnPinchToZoomListener(OnPinchToZoomListener listener) {
        mOnPinchToZoomListener = listener;
    }

    public void setOnTabToFocusListener(OnTabToFocusListener listener) {
        mOnTabToFocusListener = listener;
    }

    @Override
    void onPinchToZoom(float pinchToZoomScale) {
        super.onPinchToZoom(pinchToZoomScale);
        if (mOnPinchToZoomListener != null && getZoomState().getValue() != null) {
            mOnPinchToZoomListener.onPinchToZoom(getZoomState());
        }
    }

    @Override
    void onTapToFocus(MeteringPointFactory meteringPointFactory, float x, float y) {
        super.onTapToFocus(meteringPointFactory, x, y);
        if (mOnTabToFocusListener != null) {
            mOnTabToFocusListener.onTabToFocus(x, y);
        }
    }

    /**
     * 录像到文件；结束（stopRecording）后在 executor 上回调 callback。相机不可用时回调 onError。
     */
    public void startRecording(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                               @NonNull OnVideoSavedCallback callback) {
        boolean audio = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        try {
            startRecording(new FileOutputOptions.Builder(outputFileOptions.getFile()).build(),
                    AudioConfig.create(audio), executor, event -> {
                        if (!(event instanceof VideoRecordEvent.Finalize)) {
                            return;
                        }
                        VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
                        if (finalize.hasError()) {
                            callback.onError(finalize.getError(), "Video recording failed: " + finalize.getError(), finalize.getCause());
                        } else {
                            Uri uri = finalize.getOutputResults().getOutputUri();
                            callback.onVideoSaved(new OutputFileResults(Uri.EMPTY.equals(uri) ? null : uri));
                        }
                    });
        } catch (RuntimeException e) {
            executor.execute(() -> callback.onError(OnVideoSavedCallback.ERROR_UNKNOWN, String.valueOf(e.getMessage()), e));
        }
    }

    public void stopRecording() {
        if (mActiveRecording != null) {
            mActiveRecording.stop();
        }
    }
}
