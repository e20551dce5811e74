/*
 * A title bar made of a FrameLayout with a single-line title at the center and a 48 dp square back
 * arrow at the start edge; its minimum height is also 48 dp. A click on the arrow finds the
 * hosting Activity by unwrapping Context wrappers. It then calls the Activity's public
 * navigateBack(View) by reflection, or finish when there is no such method. setCanGoBack shows or
 * hides only the arrow, while show and hide toggle the whole bar with GONE.
 */
package cn.com.garrolix.oneapps.corelib.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 标题栏：居中标题与返回箭头。
 * 返回箭头调用所在 Activity 的 navigateBack(View)，没有该方法时 finish。
 */
public class Navbar extends FrameLayout {
    private final TextView mTitle;
    private final TextView mBack;

    public Navbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp in pixels, for example 144 px at density 3.0. It is used for both the arrow's size
        // and the bar's minimum height.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitle.setTextColor(0xFF222222);
        mTitle.setSingleLine(true);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mBack = new TextView(context);
        mBack.setText("\u2190");
        mBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mBack.setTextColor(0xFF222222);
        mBack.setGravity(Gravity.CENTER);
        mBack.setOnClickListener(this::onBackClick);
        addView(mBack, new LayoutParams(height, height, Gravity.START | Gravity.CENTER_VERTICAL));
        setMinimumHeight(height);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setCanGoBack(boolean canGoBack) {
        // An INVISIBLE arrow also receives no clicks, so back navigation is off while it is
        // hidden.
        mBack.setVisibility(canGoBack ? VISIBLE : INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void onBackClick(View v) {
        Activity activity = getActivity();
        // With no Activity behind the Context the click does nothing.
        if (activity == null) {
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included. A navigateBack that is
            // not public, or that takes another parameter type, counts as missing, so the Activity
            // finishes.
            Method navigateBack = activity.getClass().getMethod("navigateBack", View.class);
            navigateBack.invoke(activity, v);
        } catch (NoSuchMethodException e) {
            activity.finish();
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        // A view's Context can be a ContextWrapper around the Activity, so base contexts are
        // unwrapped until an Activity or a context that is not a wrapper is reached.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
