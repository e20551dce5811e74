/*
 * Lets a web page pick images from the camera or the gallery, optionally cropped to a square and
 * stamped with a watermark, and returns them as generated local ids. handle stores the request and
 * callback in fields that every later asynchronous step reads, so it must run before the picker
 * methods. It then opens the requested source directly or shows an action sheet. Each source asks
 * for its runtime permission, then launches PictureSelector with the compress engine and, in crop
 * mode, the crop engine. OnLocalMediaResultCallbackListener receives the picks, copies each file
 * into the temp directory, watermarks it when isAddWatermark allows, stores one AppMedia row per
 * image and answers the callback; cancel, denial and failure answer with an empty success.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager;
import cn.com.garrolix.oneapps.common.imageloader.GlideEngine;
import cn.com.garrolix.oneapps.common.imageloader.ImageLoaderUtils;
import cn.com.garrolix.oneapps.common.map.ImageWatermark;
import cn.com.garrolix.oneapps.common.map.ImageWatermark.ImageInfo;
import cn.com.garrolix.oneapps.common.map.Location;
import cn.com.garrolix.oneapps.common.map.RequestLocation;
import cn.com.garrolix.oneapps.common.network.model.RunningObj;
import cn.com.garrolix.oneapps.common.permission.PermissionUtils;
import cn.com.garrolix.oneapps.common.permission.RxPermissions;
import cn.com.garrolix.oneapps.common.util.AppUtils;
import cn.com.garrolix.oneapps.common.util.FileUtils;
import cn.com.garrolix.oneapps.common.util.LogUtils;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.common.util.ToastUtils;
import cn.com.garrolix.oneapps.corelib.widget.ActionSheet;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.pictureselector.RTUCrop;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressEngine;
import com.luck.picture.lib.engine.CropEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.SdkVersionUtils;
import com.luck.picture.lib.utils.StyleUtils;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * isNeedCrop is fixed at construction and switches the whole handler between square-crop mode,
 * which allows one gallery image and no watermark, and plain mode with multi-selection.
 */
public class ChooseImageHandler extends AbstractBridgeHandler<ChooseImageHandler.InputParameter, ChooseImageHandler.OutputParameter> {
    public static final String HandlerNameImage = "chooseImage";
    public static final String HandlerNameAvatar = "chooseAvatar";
    public static final String SOURCE_TYPE_ALBUM = "album";
    public static final String SOURCE_TYPE_CAMERA = "camera";
    /**
     * These three are set by handle and read later by the permission, picker and result callbacks,
     * so a newer handle call replaces the callback that pending results will answer.
     */
    Activity mActivity;
    InputParameter mInputParameter;
    Callback<OutputParameter> mCallback;
    /**
     * Built lazily by weChatStyle and kept for the handler's lifetime; buildOptions reads it, so
     * crop screen colours depend on whether this handler has opened the gallery yet.
     */
    private PictureSelectorStyle mSelectorStyle;
    private boolean isNeedCrop;

    /**
     * The activity serves as context for permissions, dialogs, resources and the picker launches.
     */
    public ChooseImageHandler(Activity activity, boolean isNeedCrop) {
        this.mActivity = activity;
        this.isNeedCrop = isNeedCrop;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        this.mInputParameter = inputParameter;
        this.mCallback = callback;
        // An absent or empty list fails with code -1; one entry opens that source directly; two or
        // more entries show an action sheet.
        List<String> sourceTypes = inputParameter.sourceType;
        if (sourceTypes == null || sourceTypes.size() == 0) {
            onError(-1, "sourceType参数不能为空");
        } else {
            if (sourceTypes.size() == 1) {
                if (sourceTypes.contains(SOURCE_TYPE_CAMERA)) {
                    chooseImageFromCamera();
                } else if (sourceTypes.contains(SOURCE_TYPE_ALBUM)) {
                    chooseImageFromAlbum();
                }
            } else {
                // The order of these two items fixes the index mapping in the listener below:
                // index 0 is camera, index 1 is album.
                ArrayList<String> itemList = new ArrayList<>();
                itemList.add(mActivity.getString(R.string.actionsheet_photo_camera));
                itemList.add(mActivity.getString(R.string.actionsheet_photo_album));
                ActionSheet actionSheet = new ActionSheet(mActivity);
                actionSheet.setItems(itemList);
                actionSheet.setOnItemClickListener((sheet, index) -> {
                    if (index == 0) {
                        chooseImageFromCamera();
                    } else if (index == 1) {
                        chooseImageFromAlbum();
                    }
                    sheet.dismiss();
                });
                // Dismissing the sheet without a choice still answers the page, with an empty
                // success result.
                actionSheet.setOnCancelListener(dialog -> onImageCanceled());

                actionSheet.show();
            }
        }
    }

    /**
     * The camera permission is asked first; on denial the page gets the cancel result before the
     * explanation dialog appears, so it is not left waiting.
     */
    void chooseImageFromCamera() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        RxPermissions.withContext(mActivity).request(permissions.toArray(new String[0])).subscribe((granted) -> {
            if (granted) {
                openCamera();
            } else {
                onImageCanceled();
                PermissionUtils.alertPermissionRequestDialog(mActivity, R.string.tips_privilege_require_camera);
            }
        });
    }

    /**
     * Same flow as the camera path, but gated on storage read permission and opening the gallery.
     */
    void chooseImageFromAlbum() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        RxPermissions.withContext(mActivity).request(permissions.toArray(new String[0])).subscribe((granted) -> {
            if (granted) {
                openGallery();
            } else {
                onImageCanceled();
                PermissionUtils.alertPermissionRequestDialog(mActivity, R.string.tips_privilege_require_read_external_storage);
            }
        });
    }

    /**
     * Returns the temp directory path with a trailing separator, creating the directory first if
     * it is absent; camera output, crop output and the crop destination file all go here.
     */
    private String getTempPath() {
        // 缓存临时文件夹
        File file = PathUtils.getTempDir(mActivity);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    void openCamera() {
        // The two branches differ only in the crop engine; the listener is flagged as camera so a
        // watermark uses the device's current location rather than photo metadata.
        if (isNeedCrop) {
            PictureSelector.create(mActivity)
                    .openCamera(SelectMimeType.ofImage())
                    .setOutputCameraDir(getTempPath())
                    .setCompressEngine(getCompressEngine())
                    .setCropEngine(new ImageCropEngine())
                    .isCameraForegroundService(false)
                    .forResult(new OnLocalMediaResultCallbackListener(mActivity, true));
        } else {
            PictureSelector.create(mActivity)
                    .openCamera(SelectMimeType.ofImage())
                    .setOutputCameraDir(getTempPath())
                    .setCompressEngine(getCompressEngine())
                    .isCameraForegroundService(false)
                    .forResult(new OnLocalMediaResultCallbackListener(mActivity, true));
        }
    }

    void openGallery() {
        // Crop mode limits selection to a single image; plain mode hides the camera tile and caps
        // the selection at the page's count.
        if (isNeedCrop) {
            PictureSelector.create(mActivity)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setSelectorUIStyle(weChatStyle())
                    .setCompressEngine(getCompressEngine())
                    .setCropEngine(new ImageCropEngine())
                    .isCameraForegroundService(false)
                    .setSelectionMode(SelectModeConfig.SINGLE)
                    .forResult(new OnLocalMediaResultCallbackListener(mActivity, false));
        } else {
            PictureSelector.create(mActivity)
                    .openGallery(SelectMimeType.ofImage())
                    .isDisplayCamera(false)
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setSelectorUIStyle(weChatStyle())
                    .setCompressEngine(getCompressEngine())
                    .isCameraForegroundService(false)
                    .setMaxSelectNum(mInputParameter.count)
                    .forResult(new OnLocalMediaResultCallbackListener(mActivity, false));
        }
    }

    /**
     * A new engine for each launch; ImageCompressEngine holds no state between calls.
     */
    private CompressEngine getCompressEngine() {
        return new ImageCompressEngine();
    }

    /**
     * Returns the cached style when one exists, so the crop-dependent select text below is decided
     * once per handler.
     */
    private PictureSelectorStyle weChatStyle() {
        if (this.mSelectorStyle != null) {
            return this.mSelectorStyle;
        }
        this.mSelectorStyle = new PictureSelectorStyle();

        // 选择界面样式
        SelectMainStyle style = new SelectMainStyle();
        style.setSelectNumberStyle(true);
        style.setPreviewSelectNumberStyle(false);
        style.setPreviewDisplaySelectGallery(true);
        style.setSelectBackground(R.drawable.ps_default_num_selector);
        style.setPreviewSelectBackground(R.drawable.ps_preview_checkbox_selector);
        style.setSelectNormalBackgroundResources(R.drawable.ps_select_complete_normal_bg);
        style.setSelectNormalTextColor(ContextCompat.getColor(mActivity, R.color.ps_color_53575e));
        style.setSelectNormalText(mActivity.getString(R.string.ps_send));
        style.setAdapterPreviewGalleryBackgroundResource(R.drawable.ps_preview_gallery_bg);
        style.setAdapterPreviewGalleryItemSize(DensityUtil.dip2px(mActivity, 52));
        style.setPreviewSelectText(mActivity.getString(R.string.ps_select));
        style.setPreviewSelectTextSize(14);
        style.setPreviewSelectTextColor(ContextCompat.getColor(mActivity, R.color.ps_color_white));
        style.setPreviewSelectMarginRight(DensityUtil.dip2px(mActivity, 6));
        style.setSelectBackgroundResources(R.drawable.ps_select_complete_bg);
        // The complete-button label follows crop mode, matching the single versus multiple
        // selection chosen in openGallery.
        if (isNeedCrop) {
            style.setSelectText(mActivity.getString(R.string.ps_send));
        } else {
            style.setSelectText(mActivity.getString(R.string.ps_send_num));
        }
        style.setSelectTextColor(ContextCompat.getColor(mActivity, R.color.ps_color_white));
        style.setMainListBackgroundColor(ContextCompat.getColor(mActivity, R.color.ps_color_black));
        style.setCompleteSelectRelativeTop(true);
        style.setPreviewSelectRelativeBottom(true);
        style.setAdapterItemIncludeEdge(false);

        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setHideCancelButton(true);
        titleBarStyle.setAlbumTitleRelativeLeft(true);
        titleBarStyle.setTitleAlbumBackgroundResource(R.drawable.ps_album_bg);
        titleBarStyle.setTitleDrawableRightResource(R.drawable.ps_ic_grey_arrow);
        titleBarStyle.setPreviewTitleLeftBackResource(R.drawable.ps_ic_normal_back);


        BottomNavBarStyle bottomBarStyle = new BottomNavBarStyle();
        bottomBarStyle.setBottomPreviewNarBarBackgroundColor(ContextCompat.getColor(mActivity, R.color.ps_color_half_grey));
        bottomBarStyle.setBottomPreviewNormalText(mActivity.getString(R.string.ps_preview));
        bottomBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(mActivity, R.color.ps_color_9b));
        bottomBarStyle.setBottomPreviewNormalTextSize(16);
        bottomBarStyle.setCompleteCountTips(false);
        bottomBarStyle.setBottomPreviewSelectText(mActivity.getString(R.string.ps_preview_num));
        bottomBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(mActivity, R.color.ps_color_white));

        mSelectorStyle.setTitleBarStyle(titleBarStyle);
        mSelectorStyle.setBottomBarStyle(bottomBarStyle);
        mSelectorStyle.setSelectMainStyle(style);
        return mSelectorStyle;
    }

    /**
     * Hands the generated ids to the page as localIds, in the same order the images were
     * processed.
     */
    void onImageChosen(List<String> images) {
        OutputParameter out = new OutputParameter();
        out.localIds = images;
        mCallback.onSuccess(out);
    }

    void onError(int code, String msg) {
        mCallback.onError(code, msg);
    }

    /**
     * Cancellation goes through onSuccess with localIds left null, not through onError; permission
     * denials and processing failures end here too.
     */
    void onImageCanceled() {
        OutputParameter out = new OutputParameter();
        mCallback.onSuccess(out);
    }

    static class OutputParameter {
        //对应微信标准的value是本地imageid数组
        public List<String> localIds;
    }

    static class InputParameter {
        public List<String> sourceType;
        /**
         * Used only as the maximum selection in plain gallery mode; crop mode ignores it.
         */
        public int count; //可选图片数量
        //是否添加水印信息
        public Boolean addWatermark = null;
    }

    /**
     * Turns picker results into stored files plus ids; isFromCamera chooses where the watermark's
     * location comes from.
     */
    class OnLocalMediaResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        private Context mContext;
        private ProgressDialog mDialog;
        private boolean isFromCamera;

        public OnLocalMediaResultCallbackListener(Context mContext, boolean isFromCamera) {
            this.mContext = mContext;
            this.mDialog = new ProgressDialog(mContext);
            this.isFromCamera = isFromCamera;
        }

        @Override
        public void onResult(ArrayList<LocalMedia> result) {

            // Without a watermark all images are handled synchronously, and the picture cache is
            // cleared only after handleImages has made its copies.
            if (!isAddWatermark()) {
                this.handleImages(result, null);
                PictureCacheManager.deleteAllCacheDirRefreshFile(mContext);
            } else {
                // Any watermark needs fine location, whether for the device fix or for geocoding
                // photo coordinates; a denial cancels the whole pick.
                RxPermissions.withContext(mActivity)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(granted -> {
                            if (granted) {
                               this.getLocationFirst(result);
                            } else {
                                LogUtils.w("---ACCESS_FINE_LOCATION 权限获取失败-----");
                                onImageCanceled();
                                PermissionUtils.alertPermissionRequestDialog(mActivity, R.string.tips_privilege_require_location_service);
                            }
                        });
            }

        }

        @Override
        public void onCancel() {
            // The picker's back or cancel is reported to the page as an empty success.
            onImageCanceled();
        }

        /**
         * Gallery images take their location from their own metadata; camera images share one
         * current device fix.
         */
        private void getLocationFirst(ArrayList<LocalMedia> result) {
            if (!isFromCamera) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //读取原始图片的经纬度信息，会用到这个权限
                    RxPermissions.withContext(mActivity)
                            .request(Manifest.permission.ACCESS_MEDIA_LOCATION)
                            .subscribe(granted -> {
                                // Processing continues whether or not media location access is
                                // granted; a denial only triggers a second, direct system request.
                                if (!granted) {
                                    LogUtils.w("---ACCESS_MEDIA_LOCATION 权限获取失败-----");
                                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, 6666);
                                }
                                // Starts the per-image chain at index 0 with lists sized for the
                                // whole selection.
                                handleGalleryImages(result,0, new ArrayList<>(result.size()), new ArrayList<>(result.size()));
                                PictureCacheManager.deleteAllCacheDirRefreshFile(mContext);
                            });
                } else {
                    handleGalleryImages(result,0, new ArrayList<>(result.size()), new ArrayList<>(result.size()));
                    PictureCacheManager.deleteAllCacheDirRefreshFile(mContext);
                }
            } else {
                // One location fix is used for every camera image; if it fails, the whole result
                // is cancelled and the error message is toasted.
                RequestLocation.requestLocation(mContext, location -> {
                    this.handleImages(result, location);
                    PictureCacheManager.deleteAllCacheDirRefreshFile(mContext);
                }, throwable -> {
                    onImageCanceled();
                    ToastUtils.longToast(mContext, throwable.getMessage());
                });
            }
        }

        /**
         * Processes the images synchronously and inserts all rows in one batch before returning
         * the ids; any throwable reports a cancel for the whole batch, though copies already made
         * stay on disk.
         */
        void handleImages(List<LocalMedia> images, Location location) {
            try {
                List<String> localIds = new ArrayList<>(images.size());
                List<AppMedia> entities = new ArrayList<>(images.size());
                for (LocalMedia image : images) {
                    String availablePath;
                    // A cropped file is used where it lies; other images are copied into the temp
                    // directory under the media's file name.
                    if (!TextUtils.isEmpty(image.getCutPath())) {
                        availablePath = image.getCutPath();
                    } else {
                        availablePath = PathUtils.combine(PathUtils.getTempDirAbsolutePath(mContext), image.getFileName());
                        // A compressed file is moved, by copy then delete; otherwise the original
                        // is copied.
                        if (!TextUtils.isEmpty(image.getCompressPath())) {
                            FileUtils.copy(image.getCompressPath(), availablePath);
                            FileUtils.delete(image.getCompressPath());
                        } else {
                            String path = image.getPath();
                            Uri imageUri;
                            // Content and http paths are already Uri strings; anything else is
                            // treated as a plain file path.
                            if (PictureMimeType.isContent(path) || PictureMimeType.isHasHttp(path)) {
                                imageUri = Uri.parse(path);
                            } else {
                                imageUri = Uri.fromFile(new File(path));
                            }
                            FileUtils.copy(imageUri, new File(availablePath));
                        }
                    }
                    // With a location, the watermark gets the current time plus that place; with
                    // null, no watermark is added.
                    if (location != null) {
                        ImageWatermark.addWaterMark(availablePath, toImageInfo(null, location));
                    }

                    String localId = "appimg://" + UUID.randomUUID().toString();
                    // save to db
                    AppMedia appMedia = new AppMedia();
                    appMedia.setId(localId);
                    appMedia.setType("image");
                    appMedia.setPath(availablePath);
                    entities.add(appMedia);
                    localIds.add(localId);
                }
                // save media
                AppMediaHelper.insertAll(entities);
                onImageChosen(localIds);
            } catch (Throwable e) {
                e.printStackTrace();
                onImageCanceled();
            }
        }

        /**
         * Handles gallery images one at a time. Each step copies a file, records its id and row,
         * then reverse-geocodes the photo's own coordinates. Whichever way that lookup ends, it
         * stamps the watermark and calls itself with index + 1. With 3 images the call with index
         * 3 finishes. The two lists are shared across steps and grow in selection order.
         */
        private void handleGalleryImages(List<LocalMedia> medias, int index, List<String> newLocalIds, List<AppMedia> newEntities) {
            try {
                // An empty or null selection reports a cancel at once.
                if (medias == null || medias.isEmpty()) {
                    onImageCanceled();
                    return;
                }
                // 处理完成回调
                if (index > medias.size() - 1) {
                    if (newLocalIds != null && !newLocalIds.isEmpty()) {
                        onImageChosen(newLocalIds);
                    } else {
                        onImageCanceled();
                    }
                    if (newEntities != null && !newEntities.isEmpty()) {
                        AppMediaHelper.insertAll(newEntities);
                    }
                    return;
                }

                // 处理具体单一图片
                LocalMedia image = medias.get(index);
                String availablePath;
                if (!TextUtils.isEmpty(image.getCutPath())) {
                    availablePath = image.getCutPath();
                } else {
                    availablePath = PathUtils.combine(PathUtils.getTempDirAbsolutePath(mContext), image.getFileName());
                    if (!TextUtils.isEmpty(image.getCompressPath())) {
                        FileUtils.copy(image.getCompressPath(), availablePath);
                        FileUtils.delete(image.getCompressPath());
                    } else {
                        String path = image.getPath();
                        Uri imageUri;
                        if (PictureMimeType.isContent(path) || PictureMimeType.isHasHttp(path)) {
                            imageUri = Uri.parse(path);
                        } else {
                            imageUri = Uri.fromFile(new File(path));
                        }
                        FileUtils.copy(imageUri, new File(availablePath));
                    }
                }

                String localId = "appimg://" + UUID.randomUUID().toString();
                // save to db
                AppMedia appMedia = new AppMedia();
                appMedia.setId(localId);
                appMedia.setType("image");
                appMedia.setPath(availablePath);
                newEntities.add(appMedia);
                newLocalIds.add(localId);

                // Metadata is read from the original file via getRealPath, but the watermark is
                // written onto the copy at availablePath.
                final String finalCutPath = availablePath;
                final ImageInfo imageInfo = ImageWatermark.getImageInfo(image.getRealPath());
                // The next image starts only inside one of these callbacks, so images are geocoded
                // strictly one after another.
                RequestLocation.requestLocationByCoordinate(mContext, imageInfo.latitude, imageInfo.longitude, point -> {
                    ImageWatermark.addWaterMark(finalCutPath, toImageInfo(imageInfo, point));
                    handleGalleryImages(medias, index + 1, newLocalIds, newEntities);
                }, throwable -> {
                    ImageWatermark.addWaterMark(finalCutPath, toImageInfo(imageInfo, null));
                    handleGalleryImages(medias, index + 1, newLocalIds, newEntities);
                });
            } catch (Exception e) {
                e.printStackTrace();
                onImageCanceled();
            }
        }

        /**
         * A null info is built from the current moment in the default locale: the date as year,
         * month and day joined by dots, the time as 24-hour HH:mm, and the week as the short
         * weekday name. A passed-in info keeps the date fields read from the photo. Place fields
         * are set only for a non-null location, with an empty province, city or district stored as
         * "". User name and app name are always overwritten.
         */
        private ImageInfo toImageInfo(ImageInfo info, Location location) {
            if (info == null) {
                info = new ImageInfo();
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                info.date = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(calendar.getTime());
                info.time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
                info.week = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            }
            if (location != null) {
                info.country = location.getCountry();
                info.province = TextUtils.isEmpty(location.getProvince()) ? "" : location.getProvince();
                info.city = TextUtils.isEmpty(location.getCity()) ? "" : location.getCity();
                info.district = TextUtils.isEmpty(location.getDistrict()) ? "" : location.getDistrict();
                info.address = location.getAddress();
            }
            info.userName = RunningObj.user.realName;
            info.product = AppUtils.getAppName();
            return info;
        }
    }

    /**
     * Crop mode never watermarks. Otherwise an explicit addWatermark wins; when it is null, only
     * the exact global value "true" enables a watermark, so "TRUE" or an empty value leave it off.
     */
    boolean isAddWatermark() {
        if (isNeedCrop) {
            return false;
        }
        if (mInputParameter.addWatermark == null) {
            String globalConfig = AppConfigManager.getConfig().getGlobalPhotoWatermark();
            if (TextUtils.isEmpty(globalConfig)) {
                return false;
            }
            return "true".equals(globalConfig);
        } else {
            return mInputParameter.addWatermark;
        }
    }

    /**
     * Opens the crop screen for the current image and passes every selected path so the cropper
     * can step through them; the destination is a fixed file name in the temp directory.
     */
    private class ImageCropEngine implements CropEngine {

        @Override
        public void onStartCrop(Fragment fragment, LocalMedia currentLocalMedia,
                                ArrayList<LocalMedia> dataSource, int requestCode) {
            String currentCropPath = currentLocalMedia.getAvailablePath();
            Uri inputUri;
            // The same Uri rule as elsewhere: content and http paths are parsed, and anything else
            // becomes a file Uri.
            if (PictureMimeType.isContent(currentCropPath) || PictureMimeType.isHasHttp(currentCropPath)) {
                inputUri = Uri.parse(currentCropPath);
            } else {
                inputUri = Uri.fromFile(new File(currentCropPath));
            }
            Uri destinationUri = Uri.fromFile(
                    new File(getTempPath(), "rt_temp_crop_img.jpg"));
            RTUCrop.Options options = buildOptions();

            ArrayList<String> dataCropSource = new ArrayList<>();
            for (int i = 0; i < dataSource.size(); i++) {
                dataCropSource.add(dataSource.get(i).getAvailablePath());
            }
            // The destination Uri and the full source list go together; the options add size,
            // aspect and colours.
            RTUCrop rtuCrop = RTUCrop.of(inputUri, destinationUri, dataCropSource);
            rtuCrop.withOptions(options);
            // Both loaders return without output when the context is no longer valid, and in that
            // case the bitmap callback is not called at all.
            rtuCrop.setImageEngine(new UCropImageEngine() {
                @Override
                public void loadImage(Context context, String url, ImageView imageView) {
                    if (!ImageLoaderUtils.assertValidRequest(context)) {
                        return;
                    }
                    // Preview images are decoded at 300x300 pixels.
                    RequestBuilder<Drawable> frameDrawableRequestBuilder =
                            Glide.with(context)
                                    .load(url)
                                    .override(300, 300);
                    frameDrawableRequestBuilder.into(imageView);
                }

                @Override
                public void loadImage(Context context, Uri url, int maxWidth, int maxHeight,
                                      OnCallbackListener<Bitmap> call) {
                    if (!ImageLoaderUtils.assertValidRequest(context)) {
                        return;
                    }
                    // The bitmap is bounded by the cropper's maximum dimensions; a failed load
                    // calls back with null, so the callback is still answered.
                    Glide.with(context)
                            .asBitmap()
                            .override(maxWidth, maxHeight)
                            .load(url).into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (call != null) {
                                        call.onCall(resource);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    if (call != null) {
                                        call.onCall(null);
                                    }
                                }
                            });
                }
            });
            rtuCrop.start(fragment.getActivity(), fragment, requestCode);
        }
    }

    /**
     * Builds a square 1:1 crop with a fixed frame and no bottom controls, output at most 500x500
     * pixels at quality 85 into the temp directory.
     */
    private RTUCrop.Options buildOptions() {
        RTUCrop.Options options = new RTUCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setShowCropFrame(true);
        options.setShowCropGrid(false);
        options.setCropGridStrokeWidth(2);
        options.setCircleDimmedLayer(false);
        options.withAspectRatio(1, 1);
        options.withMaxResultSize(500, 500);
        options.setCompressionQuality(85);

        // 缓存临时文件夹
        options.setCropOutputPathDir(getTempPath());
        options.isCropDragSmoothToCenter(false);
        options.isUseCustomLoaderBitmap(true);
        options.isForbidSkipMultipleCrop(false);
        // Colours are taken from the selector style only if it exists and has a non-zero status
        // bar colour; otherwise the bars are grey and the toolbar widgets white.
        if (mSelectorStyle != null && mSelectorStyle.getSelectMainStyle().getStatusBarColor() != 0) {
            SelectMainStyle mainStyle = mSelectorStyle.getSelectMainStyle();
            boolean isDarkStatusBarBlack = mainStyle.isDarkStatusBarBlack();
            int statusBarColor = mainStyle.getStatusBarColor();
            options.isDarkStatusBarBlack(isDarkStatusBarBlack);
            if (StyleUtils.checkStyleValidity(statusBarColor)) {
                options.setStatusBarColor(statusBarColor);
                options.setToolbarColor(statusBarColor);
            } else {
                options.setStatusBarColor(ContextCompat.getColor(mActivity, R.color.ps_color_grey));
                options.setToolbarColor(ContextCompat.getColor(mActivity, R.color.ps_color_grey));
            }
            TitleBarStyle titleBarStyle = mSelectorStyle.getTitleBarStyle();
            if (StyleUtils.checkStyleValidity(titleBarStyle.getTitleTextColor())) {
                options.setToolbarWidgetColor(titleBarStyle.getTitleTextColor());
            } else {
                options.setToolbarWidgetColor(ContextCompat.getColor(mActivity, R.color.ps_color_white));
            }
        } else {
            options.setStatusBarColor(ContextCompat.getColor(mActivity, R.color.ps_color_grey));
            options.setToolbarColor(ContextCompat.getColor(mActivity, R.color.ps_color_grey));
            options.setToolbarWidgetColor(ContextCompat.getColor(mActivity, R.color.ps_color_white));
        }
        return options;
    }

    /**
     * Compresses the picked images with Luban and writes the result paths back into the same
     * LocalMedia objects before handing the list on.
     */
    private static class ImageCompressEngine implements CompressEngine {

        @Override
        public void onStartCompress(Context context, ArrayList<LocalMedia> list, com.luck.picture.lib.interfaces.OnCallbackListener<ArrayList<LocalMedia>> listener) {
            // Each available path becomes a Uri by the same content, http or file rule used by the
            // crop engine.
            List<Uri> compress = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                LocalMedia media = list.get(i);
                String availablePath = media.getAvailablePath();
                Uri uri = PictureMimeType.isContent(availablePath) || PictureMimeType.isHasHttp(availablePath)
                        ? Uri.parse(availablePath) : Uri.fromFile(new File(availablePath));
                compress.add(uri);
            }
            // Only an empty list gets here; the listener is still called so the picker can
            // continue.
            if (compress.size() == 0) {
                listener.onCall(list);
                return;
            }

            // ignoreBy(100) leaves images of 100 KB or less uncompressed, and the filter leaves
            // out non-image and http URLs.
            Luban.with(context).load(compress)
                    .ignoreBy(100)
                    .filter(path -> {
                        return (PictureMimeType.isUrlHasImage(path) && !PictureMimeType.isHasHttp(path));
                    })
                    .setRenameListener(filePath -> {
                        // The extension comes from the last dot, so "photo.png" keeps ".png"; a
                        // path with no dot gets ".jpg".
                        int indexOf = filePath.lastIndexOf(".");
                        String postfix = indexOf != -1 ? filePath.substring(indexOf) : ".jpg";
                        return DateUtils.getCreateFileName("CMP_") + postfix;
                    })
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        // index is the position in list. The listener fires only when the last
                        // index reports success or error, so earlier indices just update their own
                        // entries.
                        @Override
                        public void onSuccess(int index, File compressFile) {
                            LocalMedia media = list.get(index);
                            // Luban hands back the original file when it needs no compression; that is no
                            // compressed copy (handleImages deletes the compressed copy after moving it).
                            if (compressFile.exists() && !TextUtils.isEmpty(compressFile.getAbsolutePath())
                                    && !compressFile.getAbsolutePath().equals(media.getRealPath())) {
                                media.setCompressed(true);
                                media.setCompressPath(compressFile.getAbsolutePath());
                                // The sandbox path points at the compressed file on Android 10 and
                                // above, and is cleared below that.
                                media.setSandboxPath(SdkVersionUtils.isQ() ? media.getCompressPath() : null);
                            }
                            if (index == list.size() - 1) {
                                listener.onCall(list);
                            }
                        }

                        @Override
                        public void onError(int index, Throwable e) {
                            // An error with index -1 matches no entry, so no entry is reset and
                            // the listener is not called.
                            if (index != -1) {
                                LocalMedia media = list.get(index);
                                media.setCompressed(false);
                                media.setCompressPath(null);
                                media.setSandboxPath(null);
                                if (index == list.size() - 1) {
                                    listener.onCall(list);
                                }
                            }
                        }
                    }).launch();
        }
    }

}
