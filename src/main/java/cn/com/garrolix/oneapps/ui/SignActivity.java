/*
 * Collects a handwritten signature. SignView accumulates touch points into a single Path and sets
 * mSigned once a stroke has a segment. save() refuses an empty pad, renders the view onto a white
 * bitmap of the same size, writes it as a PNG in the temp directory and returns its absolute path
 * under EXTRA_PATH with RESULT_OK. Cancel returns RESULT_CANCELED, and Clear resets the pad.
 */
package cn.com.garrolix.oneapps.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.base.BaseActivity;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.common.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 电子签名：在画板上手写，确认后保存为 PNG，结果的 EXTRA_PATH 为文件路径。
 */
public class SignActivity extends BaseActivity {
    public static final String EXTRA_PATH = "sign_path";
    private SignView mSignView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        mSignView = new SignView(this);
        ((FrameLayout) findViewById(R.id.sign_container)).addView(mSignView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.btn_sign_clear).setOnClickListener(v -> mSignView.clear());
        findViewById(R.id.btn_sign_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btn_sign_confirm).setOnClickListener(v -> save());
    }

    private void save() {
        if (!mSignView.mSigned) {
            ToastUtils.shortToast(this, R.string.sign_empty);
            return;
        }
        File dir = PathUtils.getTempDir(this);
        // mkdirs creates a missing temp directory and does nothing when it already exists.
        dir.mkdirs();
        // Named with the current time in milliseconds, as SIGN_<millis>.png, so successive saves
        // do not reuse a file.
        File file = new File(dir, "SIGN_" + System.currentTimeMillis() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(mSignView.getWidth(), mSignView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view draws only the stroke, so without this fill the PNG background would be
        // transparent.
        canvas.drawColor(Color.WHITE);
        mSignView.draw(canvas);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // On a write failure, the error message is toasted and the activity stays open, so the
            // user can try again.
            ToastUtils.shortToast(this, e.getMessage());
            return;
        } finally {
            // Recycled whether the write succeeded or not, since the bitmap is not needed after
            // compress.
            bitmap.recycle();
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, file.getAbsolutePath()));
        finish();
    }

    static class SignView extends View {
        final Path mPath = new Path();
        boolean mSigned;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            // 6 dp converted to pixels, for example 18 px on a screen with density 3.
            mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        }

        void clear() {
            mPath.reset();
            mSigned = false;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each DOWN starts a new subpath, so separate strokes stay unconnected within
                    // the one Path.
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // UP also adds a segment, so a tap with no movement adds a line to the same
                    // point and still counts as signed.
                    mPath.lineTo(event.getX(), event.getY());
                    mSigned = true;
                    break;
                default:
                    // Other actions, such as CANCEL, are not consumed and trigger no redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }
    }
}
