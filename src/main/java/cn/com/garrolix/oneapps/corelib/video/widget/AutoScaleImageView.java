/*
 * Shows a focus marker centred on a tap. It appears at 1.5x scale and shrinks to 1x over 300 ms,
 * then after 500 ms fades out over 200 ms and becomes GONE.
 */
package cn.com.garrolix.oneapps.corelib.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 对焦框：在点击处出现、缩小，随后隐藏
 */
public class AutoScaleImageView extends AppCompatImageView {

    public AutoScaleImageView(Context context) {
        this(context, null);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * x、y 为父布局中的点击位置
     */
    public void startAnim(int x, int y) {
        // Canceling stops any earlier sequence, so a new tap restarts the marker from full size
        // and opacity.
        animate().cancel();
        setX(x - getWidth() / 2f);
        setY(y - getHeight() / 2f);
        setScaleX(1.5f);
        setScaleY(1.5f);
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        animate().scaleX(1f).scaleY(1f).setDuration(300)
                .withEndAction(() -> animate().alpha(0f).setStartDelay(500).setDuration(200)
                        .withEndAction(() -> setVisibility(View.GONE)).start())
                .start();
    }
}
