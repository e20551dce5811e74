/*
 * Crops one or more images in turn and returns the results. onCreate reads the RTUCrop extras,
 * builds the source list and styles the screen. load then decodes the current source, through the
 * shared engine or BitmapFactory, and onLoaded hands the bitmap to CropImageView. Confirm calls
 * save, which cuts getCropRect out of that same bitmap, shrinks it to the size limit and writes
 * it. It then either finishes or advances mIndex and loads the next source. Any failure finishes
 * with Crop.RESULT_CROP_ERROR and the exception.
 */
package cn.com.garrolix.oneapps.pictureselector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.garrolix.oneapps.R;

import com.luck.picture.lib.config.Crop;
import com.luck.picture.lib.config.PictureMimeType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 裁剪界面：逐张显示整张图片和按比例的裁剪框，用户拖动、缩放图片选定区域，确认后保存框内区域（缩到最大尺寸内）；
 * 一张时结果为输出 Uri，多张时为 JSON 数组（PictureSelector 的两种读取方式）。
 */
public class RTUCropActivity extends AppCompatActivity {
    /**
     * One key for both result shapes: a file Uri when there was one source, a JSON array string
     * when there were several.
     */
    private static final String EXTRA_OUTPUT = "com.yalantis.ucrop.OutputUri";
    /**
     * Upper bound on the width and height requested from the custom loader.
     */
    private static final int MAX_BITMAP_SIZE = 4096;

    private RTUCrop.Options mOptions;
    private final List<Uri> mSources = new ArrayList<>();
    private Uri mDestination;
    /**
     * Position in mSources of the image on screen; it also numbers the extra output files, and
     * only at 0 is mDestination used.
     */
    private int mIndex;
    /**
     * Stays null until the current image has loaded, so confirm does nothing in the meantime.
     */
    private Bitmap mBitmap;
    /**
     * One object per saved image in multi-image mode, returned only after the last image is saved.
     */
    private final JSONArray mResults = new JSONArray();
    private CropImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rt_crop);
        Intent intent = getIntent();
        mOptions = (RTUCrop.Options) intent.getSerializableExtra(RTUCrop.EXTRA_OPTIONS);
        mDestination = intent.getParcelableExtra(RTUCrop.EXTRA_OUTPUT_URI);
        ArrayList<String> dataSource = intent.getStringArrayListExtra(RTUCrop.EXTRA_DATA_SOURCE);
        // A list of zero or one entries falls back to the single input Uri.
        if (dataSource == null || dataSource.size() <= 1) {
            mSources.add(intent.getParcelableExtra(RTUCrop.EXTRA_INPUT_URI));
        } else {
            for (String path : dataSource) {
                // Strings that PictureMimeType sees as content or http are parsed as Uris; any
                // other string is taken as a local file path.
                mSources.add(PictureMimeType.isContent(path) || PictureMimeType.isHasHttp(path)
                        ? Uri.parse(path) : Uri.fromFile(new File(path)));
            }
        }

        mImageView = findViewById(R.id.crop_image);
        // Ratio 0 when either part is not positive, which makes the view use the image's own
        // ratio.
        mImageView.setCropFrame(mOptions.aspectRatioX > 0 && mOptions.aspectRatioY > 0
                ? mOptions.aspectRatioX / mOptions.aspectRatioY : 0, mOptions.showCropFrame);
        View toolbar = findViewById(R.id.crop_toolbar);
        TextView cancel = findViewById(R.id.crop_cancel);
        TextView title = findViewById(R.id.crop_title);
        TextView confirm = findViewById(R.id.crop_confirm);
        // Each colour is applied only when non-zero; 0 keeps the theme's value.
        if (mOptions.statusBarColor != 0) {
            getWindow().setStatusBarColor(mOptions.statusBarColor);
        }
        if (mOptions.darkStatusBarBlack) {
            // The light-status-bar flag draws the status bar icons dark.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (mOptions.toolbarColor != 0) {
            toolbar.setBackgroundColor(mOptions.toolbarColor);
        }
        if (mOptions.toolbarWidgetColor != 0) {
            cancel.setTextColor(mOptions.toolbarWidgetColor);
            title.setTextColor(mOptions.toolbarWidgetColor);
            confirm.setTextColor(mOptions.toolbarWidgetColor);
        }
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        confirm.setOnClickListener(v -> save());
        // Loading starts after the view and listeners are ready, since onLoaded writes into
        // mImageView.
        load();
    }

    private void load() {
        Uri uri = mSources.get(mIndex);
        // The engine path needs both the option and an engine set through RTUCrop; otherwise
        // BitmapFactory decodes the stream directly.
        if (mOptions.useCustomLoaderBitmap && RTUCrop.sImageEngine != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Bounds-only decoding reads the size without allocating pixels; e.g. a 3000×2000
            // image is then requested from the engine at 3000×2000.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (Exception e) {
                onFailed(e);
                return;
            }
            // Loaded at its own size (at most MAX_BITMAP_SIZE), so the loader neither enlarges nor crops it.
            RTUCrop.sImageEngine.loadImage(this, uri, Math.min(bounds.outWidth, MAX_BITMAP_SIZE),
                    Math.min(bounds.outHeight, MAX_BITMAP_SIZE), this::onLoaded);
        } else {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // Decodes the full image in this call; an undecodable stream reaches onLoaded as
                // null, and a stream that cannot be opened goes to onFailed.
                onLoaded(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                onFailed(e);
            }
        }
    }

    private void onLoaded(Bitmap bitmap) {
        // The engine may answer after the screen has begun finishing; such a late bitmap is
        // dropped.
        if (isFinishing()) {
            return;
        }
        if (bitmap == null) {
            onFailed(new IllegalStateException("image load failed"));
            return;
        }
        mBitmap = bitmap;
        // Each new bitmap makes CropImageView reset its frame and matrix, and it installs the
        // BitmapDrawable that getCropRect needs.
        mImageView.setImageBitmap(bitmap);
    }

    private void save() {
        if (mBitmap == null) {
            return;
        }
        try {
            // The rect is in mBitmap's pixels because the view shows that same bitmap.
            Rect area = mImageView.getCropRect();
            Bitmap cropped = Bitmap.createBitmap(mBitmap, area.left, area.top, area.width(), area.height());
            float scale = 1f;
            // Example: a 3000×2000 crop with limits 1080×1080 gives scale min(1, 0.36, 0.54) =
            // 0.36 and a 1080×720 result; crops already inside the limits keep scale 1.
            if (mOptions.maxResultWidth > 0 && mOptions.maxResultHeight > 0) {
                scale = Math.min(1f, Math.min((float) mOptions.maxResultWidth / area.width(), (float) mOptions.maxResultHeight / area.height()));
            }
            if (scale < 1f) {
                // Math.max keeps each side at least one pixel when the scale is very small.
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(area.width() * scale)),
                        Math.max(1, Math.round(area.height() * scale)), true);
            }
            File out;
            // Only the first image can go to the caller's destination; later ones, or all when
            // none was given, get a CROP_<millis>_<index>.jpg name in the output folder or the
            // cache directory.
            if (mIndex == 0 && mDestination != null) {
                out = new File(mDestination.getPath());
            } else {
                String dir = mOptions.cropOutputPathDir != null ? mOptions.cropOutputPathDir : getCacheDir().getAbsolutePath();
                out = new File(dir, "CROP_" + System.currentTimeMillis() + "_" + mIndex + ".jpg");
            }
            // Creates the output folder if it is missing.
            out.getParentFile().mkdirs();
            // The extension picks the format: .png in any letter case saves PNG, everything else
            // JPEG.
            boolean png = out.getName().toLowerCase(Locale.ROOT).endsWith(".png");
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, mOptions.compressionQuality, os);
            }
            // Width, height and ratio describe the saved, possibly shrunk image, while the offsets
            // stay in the source bitmap's pixels.
            int width = cropped.getWidth();
            int height = cropped.getHeight();
            float ratio = (float) width / height;
            // One source: answer with the file Uri and the Crop extras, then close.
            if (mSources.size() == 1) {
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_OUTPUT, Uri.fromFile(out))
                        .putExtra(Crop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, ratio)
                        .putExtra(Crop.EXTRA_OUTPUT_IMAGE_WIDTH, width)
                        .putExtra(Crop.EXTRA_OUTPUT_IMAGE_HEIGHT, height)
                        .putExtra(Crop.EXTRA_OUTPUT_OFFSET_X, area.left)
                        .putExtra(Crop.EXTRA_OUTPUT_OFFSET_Y, area.top));
                finish();
                return;
            }
            // Several sources: record this image's result under the keys the caller reads from the
            // array.
            mResults.put(new JSONObject().put("outPutPath", out.getAbsolutePath()).put("imageWidth", width)
                    .put("imageHeight", height).put("offsetX", area.left).put("offsetY", area.top).put("aspectRatio", ratio));
            // Clearing mBitmap before the next load makes confirm do nothing until the next image
            // is shown.
            if (++mIndex < mSources.size()) {
                mBitmap = null;
                load();
            } else {
                // After the last image the whole array goes back as one JSON string under
                // EXTRA_OUTPUT.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT, mResults.toString()));
                finish();
            }
        } catch (Exception e) {
            // An exception from cropping, scaling, writing or building JSON ends the screen here.
            onFailed(e);
        }
    }

    private void onFailed(Throwable throwable) {
        // This result replaces any earlier one, so in multi-image mode the results saved so far
        // are not returned.
        setResult(Crop.RESULT_CROP_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, throwable));
        finish();
    }
}
