/*
 * Builds a non-cancelable dialog in code with a title, a horizontal progress bar with a maximum of
 * 100, and a message line. Callers show it, then push progress and text while the download runs.
 */
package cn.com.garrolix.oneapps.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.garrolix.oneapps.common.R;

/**
 * 下载进度对话框，不可取消
 */
public class DownloadDialog extends Dialog {
    private final ProgressBar mProgressBar;
    private final TextView mMessageView;

    public DownloadDialog(Context context, int themeResId) {
        super(context, themeResId);
        // getContext() returns the context wrapped with themeResId, so the views pick up the
        // dialog theme.
        Context themed = getContext();
        // 20 dp converted to pixels; at density 3 this is 60 px.
        int padding = Math.round(20 * themed.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(themed);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(themed);
        titleView.setText(R.string.text_downloading);
        mProgressBar = new ProgressBar(themed, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mMessageView = new TextView(themed);
        layout.addView(titleView);
        layout.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(mMessageView);
        // The content width is 14 times the padding, which is 280 dp, or 840 px at density 3.
        setContentView(layout, new ViewGroup.LayoutParams(padding * 14, ViewGroup.LayoutParams.WRAP_CONTENT));

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        // The isShowing check means repeated calls do not call show again.
        if (!isShowing()) {
            show();
        }
    }

    /**
     * @param progress 0 - 100
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }
}
