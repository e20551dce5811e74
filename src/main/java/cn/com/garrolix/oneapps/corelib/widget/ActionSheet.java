/*
 * A Dialog that builds its content on each show: one centered text row per item, followed by a
 * cancel row, docked full width at the bottom of the window. A tap on an item row passes the
 * item's zero-based index to the OnItemClickListener. The cancel row and touches outside the
 * dialog cancel it. An item tap does not dismiss the dialog here, so the listener has to do that.
 */
package cn.com.garrolix.oneapps.corelib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.garrolix.oneapps.corelib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项列表，最后一项为取消；取消或点外面时走 OnCancelListener。
 */
public class ActionSheet extends Dialog {
    private final List<String> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(ActionSheet actionSheet, int index);
    }

    public ActionSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Items are copied into the sheet's own list. Views are built in show, so changes appear only
     * on the next show. An empty list shows only the cancel row.
     */
    public void setItems(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void show() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < mItems.size(); i++) {
            // The loop variable is copied for the lambda. Index 0 is the first item, and the
            // cancel row has no index.
            final int index = i;
            root.addView(itemView(mItems.get(i), v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(this, index);
                }
            }));
        }
        // cancel() runs any OnCancelListener and then dismisses, the same path as a touch outside.
        root.addView(itemView(getContext().getString(R.string.cancel), v -> cancel()));
        setContentView(root);
        // The window is adjusted after the content is set and before super.show(). A transparent
        // background drops the default dialog frame, and MATCH_PARENT with bottom gravity lets the
        // white list span the bottom edge.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.show();
    }

    private TextView itemView(String text, android.view.View.OnClickListener listener) {
        TextView view = new TextView(getContext());
        // 14 dp of padding on every side, for example 28 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.BLACK);
        view.setText(text);
        view.setOnClickListener(listener);
        return view;
    }
}
