/*
 * Builds the request for RTUCropActivity and starts it from a Fragment. of captures the source
 * Uri, the output Uri and an optional path list, and withOptions replaces the default Options.
 * start packs all of them into Intent extras under the EXTRA_ keys, which the activity reads back.
 * Options is Serializable so it travels as one extra, and its package-private fields are read by
 * the activity directly. setImageEngine is an instance method but writes a static field, so the
 * last engine set applies to every crop screen opened afterwards.
 */
package cn.com.garrolix.oneapps.pictureselector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.UCropImageEngine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 图片裁剪：打开 RTUCropActivity，用户在 Options 比例的裁剪框内选定区域，按最大尺寸和质量保存，
 * 结果按 PictureSelector 读取裁剪结果的方式返回给发起的 Fragment。
 */
public class RTUCrop {
    static final String EXTRA_INPUT_URI = "cn.com.garrolix.oneapps.crop.InputUri";
    static final String EXTRA_OUTPUT_URI = "cn.com.garrolix.oneapps.crop.OutputUri";
    static final String EXTRA_DATA_SOURCE = "cn.com.garrolix.oneapps.crop.DataSource";
    static final String EXTRA_OPTIONS = "cn.com.garrolix.oneapps.crop.Options";

    // 引擎不能放进 Intent，由裁剪界面从这里取
    static UCropImageEngine sImageEngine;

    private final Uri mSource;
    /**
     * Receives only the first cropped image; any later ones are written to the output folder.
     */
    private final Uri mDestination;
    /**
     * With more than one entry the activity crops these paths in order and does not load mSource;
     * with none or one it loads mSource alone.
     */
    private final ArrayList<String> mDataSource;
    /**
     * Defaults apply when withOptions is never called: frame and grid shown, quality 90, no fixed
     * ratio and no size limit.
     */
    private Options mOptions = new Options();

    private RTUCrop(Uri source, Uri destination, ArrayList<String> dataSource) {
        mSource = source;
        mDestination = destination;
        mDataSource = dataSource;
    }

    public static RTUCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new RTUCrop(source, destination, dataSource);
    }

    public RTUCrop withOptions(Options options) {
        mOptions = options;
        return this;
    }

    public void setImageEngine(UCropImageEngine engine) {
        sImageEngine = engine;
    }

    public void start(Context context, Fragment fragment, int requestCode) {
        Intent intent = new Intent(context, RTUCropActivity.class)
                .putExtra(EXTRA_INPUT_URI, mSource)
                .putExtra(EXTRA_OUTPUT_URI, mDestination)
                .putStringArrayListExtra(EXTRA_DATA_SOURCE, mDataSource)
                .putExtra(EXTRA_OPTIONS, mOptions);
        // The result arrives in that fragment's onActivityResult under requestCode; context only
        // names the package for the Intent.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The crop screen uses the ratio, frame, maximum size, quality, output folder, loader and colours;
     * the other settings are kept but nothing asks for them.
     */
    public static class Options implements Serializable {
        boolean hideBottomControls;
        boolean freeStyleCropEnabled;
        boolean showCropFrame = true;
        boolean showCropGrid = true;
        int cropGridStrokeWidth;
        boolean circleDimmedLayer;
        /**
         * The frame ratio is aspectRatioX / aspectRatioY when both are positive, e.g. 16 and 9
         * give about 1.78; otherwise the frame takes the image's own ratio.
         */
        float aspectRatioX;
        float aspectRatioY;
        /**
         * Both must be positive for any downscaling; the crop is then shrunk to fit inside them
         * and never enlarged.
         */
        int maxResultWidth;
        int maxResultHeight;
        /**
         * Passed to Bitmap.compress as the quality of each saved file.
         */
        int compressionQuality = 90;
        /**
         * When null, outputs other than the destination go to the activity's cache directory.
         */
        String cropOutputPathDir;
        boolean cropDragSmoothToCenter;
        boolean useCustomLoaderBitmap;
        boolean forbidSkipMultipleCrop;
        boolean darkStatusBarBlack;
        /**
         * For the three colours, 0 leaves the screen's own colour in place.
         */
        int statusBarColor;
        int toolbarColor;
        int toolbarWidgetColor;

        public void setHideBottomControls(boolean hide) {
            hideBottomControls = hide;
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            freeStyleCropEnabled = enabled;
        }

        public void setShowCropFrame(boolean show) {
            showCropFrame = show;
        }

        public void setShowCropGrid(boolean show) {
            showCropGrid = show;
        }

        public void setCropGridStrokeWidth(int width) {
            cropGridStrokeWidth = width;
        }

        public void setCircleDimmedLayer(boolean isCircle) {
            circleDimmedLayer = isCircle;
        }

        public void withAspectRatio(float x, float y) {
            aspectRatioX = x;
            aspectRatioY = y;
        }

        public void withMaxResultSize(int width, int height) {
            maxResultWidth = width;
            maxResultHeight = height;
        }

        public void setCompressionQuality(int quality) {
            compressionQuality = quality;
        }

        public void setCropOutputPathDir(String dir) {
            cropOutputPathDir = dir;
        }

        public void isCropDragSmoothToCenter(boolean smooth) {
            cropDragSmoothToCenter = smooth;
        }

        public void isUseCustomLoaderBitmap(boolean custom) {
            useCustomLoaderBitmap = custom;
        }

        public void isForbidSkipMultipleCrop(boolean forbid) {
            forbidSkipMultipleCrop = forbid;
        }

        public void isDarkStatusBarBlack(boolean dark) {
            darkStatusBarBlack = dark;
        }

        public void setStatusBarColor(int color) {
            statusBarColor = color;
        }

        public void setToolbarColor(int color) {
            toolbarColor = color;
        }

        public void setToolbarWidgetColor(int color) {
            toolbarWidgetColor = color;
        }
    }
}
