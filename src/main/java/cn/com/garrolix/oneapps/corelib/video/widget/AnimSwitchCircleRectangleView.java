/*
 * Draws a record button: a white ring around a red shape. It animates one progress value between 0
 * and 1, which onDraw turns into a smaller, squarer rounded rectangle.
 */
package cn.com.garrolix.oneapps.corelib.video.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍摄按钮：外圈白环，内部红色圆形；录制中动画变为圆角方块，停止后变回圆形
 */
public class AnimSwitchCircleRectangleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ValueAnimator mAnimator;
    // 0 为圆形，1 为方块
    private float mProgress;

    public AnimSwitchCircleRectangleView(Context context) {
        this(context, null);
    }

    public AnimSwitchCircleRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * toRectangle 为 true 时变为录制中的方块，否则变回圆形
     */
    public void startAnim(boolean toRectangle) {
        if (mAnimator != null) {
            // Canceling first and starting from the current mProgress lets a reversal in
            // mid-animation continue smoothly instead of jumping.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, toRectangle ? 1f : 0f).setDuration(300);
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void reset() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mProgress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // radius fits the smaller side. The ring stroke is radius/8 and is drawn at radius minus
        // half the stroke, so the ring stays inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float stroke = radius / 8f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, mPaint);
        // 内部由半径 0.75 的圆过渡到边长 0.8 半径的圆角方块
        float half = radius * (0.75f - 0.35f * mProgress);
        float corner = half * (1f - 0.7f * mProgress);
        mRect.set(cx - half, cy - half, cx + half, cy + half);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);
        canvas.drawRoundRect(mRect, corner, corner, mPaint);
    }
}
