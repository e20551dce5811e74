/*
 * Shows two circular buttons, cancel and confirm, stacked at the center of a FrameLayout, and
 * passes their clicks to the TypeListener given to setTypeListener. Both buttons start on top of
 * each other at the center. startTypeBtnAnimator then slides them apart horizontally over 300 ms,
 * cancel to the left and confirm to the right. Clicks made before a listener is set do nothing.
 */
package cn.com.garrolix.oneapps.corelib.video.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.garrolix.oneapps.corelib.R;

/**
 * 拍摄完成后的底部栏：左侧取消、右侧确认两个按钮，出现时由中间向两侧展开
 */
public class BottomConfirmLayout extends FrameLayout {
    private final TextView mCancelBtn;
    private final TextView mConfirmBtn;
    private TypeListener mTypeListener;

    public BottomConfirmLayout(Context context) {
        this(context, null);
    }

    public BottomConfirmLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCancelBtn = addButton(R.string.cancel, Color.WHITE, Color.BLACK);
        // Confirm is added after cancel, so while the two overlap at the center the confirm button
        // is drawn on top.
        mConfirmBtn = addButton(R.string.confirm, Color.parseColor("#1AAD19"), Color.WHITE);
        mCancelBtn.setOnClickListener(v -> {
            if (mTypeListener != null) {
                mTypeListener.cancel();
            }
        });
        mConfirmBtn.setOnClickListener(v -> {
            if (mTypeListener != null) {
                mTypeListener.confirm();
            }
        });
    }

    private TextView addButton(int text, int background, int textColor) {
        // 72 dp converted to pixels, for example 216 px at density 3.0. The square size is what
        // makes the oval background a circle.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(background);
        button.setBackground(shape);
        addView(button, new LayoutParams(size, size, Gravity.CENTER));
        return button;
    }

    public void setTypeListener(TypeListener typeListener) {
        mTypeListener = typeListener;
    }

    public void startTypeBtnAnimator() {
        // Each button moves a quarter of the screen width, for example 270 px each way on a screen
        // 1080 px wide.
        float offset = getResources().getDisplayMetrics().widthPixels / 4f;
        // Translation is reset to zero first, so every call replays the spread from the center
        // even if an earlier run already moved the buttons.
        mCancelBtn.setTranslationX(0);
        mConfirmBtn.setTranslationX(0);
        mCancelBtn.animate().translationX(-offset).setDuration(300).start();
        mConfirmBtn.animate().translationX(offset).setDuration(300).start();
    }
}
