/*
 * Shows one image behind a fixed crop frame and lets the user pan and pinch it while the frame
 * stays filled. reset sizes the frame from the ratio and the view, then fits the image to just
 * cover it; it runs whenever the ratio, drawable or view size changes. Touch gestures post changes
 * to the shared mMatrix, and keepFrameCovered corrects it after each step. getCropRect maps the
 * frame back through the inverse matrix into bitmap pixels, and onDraw darkens everything outside
 * the frame.
 */
package cn.com.garrolix.oneapps.pictureselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 裁剪视图：整张图片上显示给定比例的裁剪框（框外变暗）；拖动、双指缩放图片，图片始终盖住裁剪框。
 */
public class CropImageView extends AppCompatImageView {
    /**
     * reset sets this matrix, gestures post changes to it, and getCropRect inverts it.
     */
    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Frame width over height; 0 or less makes reset use the image's own ratio.
     */
    private float mAspectRatio;
    private boolean mShowFrame = true;
    /**
     * Pointer position at the previous event, used to turn MOVE events into drag distances.
     */
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw the drawable through setImageMatrix, which every
        // placement change here relies on.
        setScaleType(ScaleType.MATRIX);
        // Black with partial alpha, so the image stays visible outside the frame.
        mDimPaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus point; keepFrameCovered then undoes any shrink
                // below covering size and closes any gaps.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
    }

    /** aspectRatio: the frame's width / height, 0 for the image's own. */
    public void setCropFrame(float aspectRatio, boolean showFrame) {
        mAspectRatio = aspectRatio;
        mShowFrame = showFrame;
        reset();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /** The frame of the ratio, centred with a margin; the image just covering it, centred. */
    private void reset() {
        Drawable d = getDrawable();
        // With no drawable or before layout there is nothing to place; a later size change or new
        // drawable calls reset again.
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int bw = d.getIntrinsicWidth();
        int bh = d.getIntrinsicHeight();
        float ratio = mAspectRatio > 0 ? mAspectRatio : (float) bw / bh;
        float margin = 16 * getResources().getDisplayMetrics().density;
        // Example: a 1080×1920 view at density 3 has a 48 px margin; ratio 1 gives fw = min(984,
        // 1824) = 984 and fh = 984, a frame spanning 48..1032 across and 468..1452 down.
        float fw = Math.min(getWidth() - 2 * margin, (getHeight() - 2 * margin) * ratio);
        float fh = fw / ratio;
        mFrame.set((getWidth() - fw) / 2, (getHeight() - fh) / 2, (getWidth() + fw) / 2, (getHeight() + fh) / 2);
        // The larger factor makes both sides cover the frame: a 2000×1000 image in that frame gets
        // max(0.492, 0.984) = 0.984, becoming 1968×984 and overhanging only left and right.
        float scale = Math.max(fw / bw, fh / bh);
        mMatrix.setScale(scale, scale);
        // Centres the scaled image on the frame; in the example it lands at x = 540 − 984 = −444,
        // y = 960 − 492 = 468.
        mMatrix.postTranslate(mFrame.centerX() - bw * scale / 2, mFrame.centerY() - bh * scale / 2);
        setImageMatrix(mMatrix);
    }

    private RectF imageBounds() {
        Drawable d = getDrawable();
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(image);
        return image;
    }

    /** Zooms back up to the covering scale and moves the image so that no edge of the frame is left uncovered. */
    private void keepFrameCovered() {
        RectF image = imageBounds();
        // A value above 1 means the image is smaller than the frame in at least one direction;
        // scaling about the frame centre brings it back to covering size.
        float min = Math.max(mFrame.width() / image.width(), mFrame.height() / image.height());
        if (min > 1) {
            mMatrix.postScale(min, min, mFrame.centerX(), mFrame.centerY());
            image = imageBounds();
        }
        // The image is now at least as wide as the frame, so at most one side shows a gap: a left
        // edge inside the frame pulls the image left, a right edge inside pushes it right. E.g.
        // image.left 60 with frame.left 48 gives dx = −12.
        float dx = image.left > mFrame.left ? mFrame.left - image.left : Math.max(0, mFrame.right - image.right);
        float dy = image.top > mFrame.top ? mFrame.top - image.top : Math.max(0, mFrame.bottom - image.bottom);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are left unconsumed until an image is placed and the frame is non-empty.
        if (getDrawable() == null || mFrame.isEmpty()) {
            return false;
        }
        // The scale detector sees every event so it can track pinches; a single finger drags only
        // while no pinch is in progress.
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            keepFrameCovered();
        }
        // after a finger lifts, the drag goes on from the one that stays
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Updated on every event, DOWN included, so the first MOVE measures from where the finger
        // landed.
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        return true;
    }

    /** The area inside the frame, in the image's own pixels, of the frame's ratio. */
    public Rect getCropRect() {
        Drawable d = getDrawable();
        // Needs a BitmapDrawable, which is what setImageBitmap installs.
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        // the drawable's size is the bitmap's scaled to the screen's density
        inverse.postScale((float) bw / d.getIntrinsicWidth(), (float) bh / d.getIntrinsicHeight());
        RectF area = new RectF(mFrame);
        // inverse now takes view coordinates to bitmap pixels; e.g. a 2000 px wide bitmap with
        // intrinsic width 1000 doubles every mapped x.
        inverse.mapRect(area);
        int width = Math.min(bw, Math.round(area.width()));
        // With a fixed ratio the height comes from the rounded width, so the result keeps the
        // ratio up to rounding: width 1200 at ratio 4/3 gives height 900. Both sides are capped at
        // the bitmap's size.
        int height = Math.min(bh, mAspectRatio > 0 ? Math.round(width / mAspectRatio) : Math.round(area.height()));
        // Clamps the origin so the rect lies inside the bitmap, e.g. area.left −0.4 rounds to 0
        // and stays 0.
        int left = Math.max(0, Math.min(bw - width, Math.round(area.left)));
        int top = Math.max(0, Math.min(bh - height, Math.round(area.top)));
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFrame.isEmpty()) {
            return;
        }
        // The top and bottom bands span the full width, while the side bands cover only the
        // frame's height, so no area is darkened twice.
        canvas.drawRect(0, 0, getWidth(), mFrame.top, mDimPaint);
        canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mDimPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mDimPaint);
        canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mDimPaint);
        if (mShowFrame) {
            canvas.drawRect(mFrame, mFramePaint);
        }
    }
}
