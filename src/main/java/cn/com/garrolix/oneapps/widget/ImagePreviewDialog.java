/*
 * Shows a full-screen, swipeable preview of a list of image URLs. Callers set the list and the
 * starting index, then call show, which builds a fresh ViewPager2 adapter over that same list and
 * jumps to the index. Each page's holder loads its URL with Glide, either from the network or, for
 * appimg URLs, from a locally saved file.
 */
package cn.com.garrolix.oneapps.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.db.AppMediaHelper;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class ImagePreviewDialog extends Dialog {

    private final ViewPager2 mViewPager;
    private int mSelectedIndex;
    private List<String> mUrls;

    public ImagePreviewDialog(@NonNull Context context) {
        super(context, R.style.Widget_Dialog_FullScreen);
        // Makes the window fill the screen in both directions before the content view is set.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_image_preview);

        mViewPager = findViewById(R.id.view_pager);
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    /**
     * 设置图片地址，初始显示的索引由setSelectedIndex设置.
     */
    public void setUrls(List<String> urls) {
        mUrls = urls;
    }

    @Override
    public void show() {
        // The adapter is rebuilt on every show, so a list passed to setUrls between shows takes
        // effect. setUrls must be called with a non-null list first, because the adapter reads its
        // size.
        mViewPager.setAdapter(new ImageListAdapter(mUrls));
        // Passing false jumps straight to the selected page without a scroll animation.
        mViewPager.setCurrentItem(mSelectedIndex, false);
        super.show();
    }

    class ImageListAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        /**
         * Keeps the caller's list reference rather than a copy, so later changes to that list are
         * seen without any notification.
         */
        private final List<String> mItems;

        protected ImageListAdapter(List<String> items) {
            mItems = items;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var context = parent.getContext();
            var inflater = LayoutInflater.from(context);
            return new ImageViewHolder(inflater.inflate(R.layout.item_image, parent, false));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            holder.bind(mItems.get(position));
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mImageView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image);
        }

        public void bind(String url) {
            // Only http, https and appimg schemes load anything; any other URL leaves the view
            // empty, as the recycled page's earlier load is cleared first.
            Glide.with(getContext()).clear(mImageView);
            var uri = Uri.parse(url);
            var scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // getContext here resolves to the enclosing dialog's context, since ViewHolder has
                // no such method, and Glide ties the request to that context.
                Glide.with(getContext()).load(url).into(mImageView);
            }
            else if ("appimg".equals(scheme)) {
                // An appimg URL is looked up as a media id in the local media records, and an
                // unknown id loads nothing.
                var saved = AppMediaHelper.queryByMediaId(url);
                if (saved != null) {
                    // 本地文件可能已经被清除了
                    var file = new File(saved.getPath());
                    if (!file.exists())
                        return;
                    Glide.with(getContext()).load(file).into(mImageView);
                }
            }
        }

    }

}
