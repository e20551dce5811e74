// Stand-in for the Tencent Cloud OCR SDK's OcrSDKKit. There is no cloud recogniser here: the user picks the
// card's photo and the card is read from its vCard/MECARD QR code with zxing core; answers on the main thread.
package com.tencent.ocr.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.ocr.sdk.entity.BusinessCardItems;
import com.tencent.ocr.sdk.entity.BusinessCardOcrResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class OcrSDKKit {
    private static final OcrSDKKit INSTANCE = new OcrSDKKit();
    private OcrSDKConfig mConfig;

    public static OcrSDKKit getInstance() {
        return INSTANCE;
    }

    /**
     * The context is ignored, and the credentials in config are never used.
     */
    public void initWithConfig(Context context, OcrSDKConfig config) {
        mConfig = config;
    }

    /**
     * The ui settings are ignored, and activity must be a ComponentActivity, or the cast below
     * throws.
     */
    public <T> void startProcessOcrResultEntity(Activity activity, OcrType type, CustomConfigUi ui, Class<T> clazz,
                                                ISdkOcrEntityResultListener<T> listener) {
        String requestId = UUID.randomUUID().toString();
        if (mConfig == null) {
            listener.onProcessFailed(requestId, "OcrSdk.NotInitialized", "OCR SDK is not initialized");
            return;
        }
        // Only BusinessCardOCR read into a type that BusinessCardOcrResult fits is served;
        // anything else fails at once.
        if (type != OcrType.BusinessCardOCR || !clazz.isAssignableFrom(BusinessCardOcrResult.class)) {
            listener.onProcessFailed(requestId, "OcrSdk.UnsupportedType", "Unsupported OCR type");
            return;
        }
        Context context = activity.getApplicationContext();
        AtomicReference<ActivityResultLauncher<String>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) activity).getActivityResultRegistry().register("ocr#" + requestId,
                new ActivityResultContracts.GetContent(), uri -> {
                    // The launcher, registered under a fresh key, is dropped after its one answer;
                    // a null uri means the picker was cancelled.
                    launcher.get().unregister();
                    if (uri == null) {
                        listener.onProcessFailed(requestId, "OcrSdk.UserCancel", "User cancelled");
                        return;
                    }
                    new Thread(() -> {
                        BusinessCardOcrResult result = recognize(context, uri);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (result == null) {
                                listener.onProcessFailed(requestId, "FailedOperation.OcrFailed", "No business card recognised");
                            } else {
                                listener.onProcessSucceed(clazz.cast(result), requestId);
                            }
                        });
                    }).start();
                }));
        launcher.get().launch("image/*");
    }

    private static BusinessCardOcrResult recognize(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // Only a QR code holding a vCard or MECARD contact is read; any other image or decode
            // error gives null, and so the failure callback.
            Result qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            ParsedResult parsed = ResultParser.parseResult(qr);
            if (!(parsed instanceof AddressBookParsedResult)) {
                return null;
            }
            AddressBookParsedResult card = (AddressBookParsedResult) parsed;
            List<BusinessCardItems> items = new ArrayList<>();
            add(items, "姓名", card.getNames());
            String[] phones = card.getPhoneNumbers();
            String[] phoneTypes = card.getPhoneTypes();
            for (int i = 0; phones != null && i < phones.length; i++) {
                String phoneType = phoneTypes != null && i < phoneTypes.length && phoneTypes[i] != null ? phoneTypes[i].toUpperCase() : "";
                add(items, phoneType.contains("CELL") ? "手机" : phoneType.contains("FAX") ? "传真" : "电话", phones[i]);
            }
            add(items, "邮箱", card.getEmails());
            add(items, "公司", card.getOrg());
            add(items, "职位", card.getTitle());
            add(items, "地址", card.getAddresses());
            add(items, "网址", card.getURLs());
            return new BusinessCardOcrResult(items);
        } catch (Exception e) {
            return null;
        }
    }

    private static void add(List<BusinessCardItems> items, String label, String... values) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                items.add(new BusinessCardItems(label, values[i]));
            }
        }
    }
}
