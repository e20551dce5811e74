/*
 * Wraps the business-card OCR SDK. init reads two credentials from the app's manifest meta-data
 * through getMetadataValue and, only when both are non-empty, configures the SDK kit singleton for
 * business-card recognition. startOCR then opens the SDK's capture flow from an Activity and
 * converts its list of labeled name/value items into a BusinessCardResult for the caller's
 * OcrResultListener. The class keeps no state of its own: the configuration handed over in init
 * lives in the same OcrSDKKit singleton that startOCR later uses.
 */
package cn.com.garrolix.oneapps.ocr;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.common.ocr.OcrResultListener;
import cn.com.garrolix.oneapps.common.ocr.entity.BusinessCardResult;
import cn.com.garrolix.oneapps.common.util.StringUtils;
import cn.com.garrolix.oneapps.common.util.Utils;

import com.tencent.ocr.sdk.common.CustomConfigUi;
import com.tencent.ocr.sdk.common.ISdkOcrEntityResultListener;
import com.tencent.ocr.sdk.common.OcrModeType;
import com.tencent.ocr.sdk.common.OcrSDKConfig;
import com.tencent.ocr.sdk.common.OcrSDKKit;
import com.tencent.ocr.sdk.common.OcrType;
import com.tencent.ocr.sdk.entity.BusinessCardItems;
import com.tencent.ocr.sdk.entity.BusinessCardOcrResult;

import java.util.ArrayList;
import java.util.List;

public class OCRHelper {

    public static void init() {

        String secretId = getMetadataValue("OCR_SECRETID");
        String secretKey = getMetadataValue("OCR_SECRETKEY");

        // Missing or empty credentials leave the SDK unconfigured with no log or error, so the
        // caller cannot tell from this method that setup was skipped.
        if (StringUtils.isNullOrEmpty(secretId) || StringUtils.isNullOrEmpty(secretKey)) {
            return;
        }

        OcrModeType modeType = OcrModeType.OCR_DETECT_AUTO_MANUAL;

        OcrType ocrType = OcrType.BusinessCardOCR;

        // The builder takes both credentials plus a null third argument, and the OCR type set here
        // is passed again in startOCR.
        OcrSDKConfig sdkConfig = OcrSDKConfig.newBuilder(secretId, secretKey, null)
                .ocrType(ocrType)
                .setAutoTimeout(180000)
                .setModeType(modeType)
                .build();

        // The application context is used rather than an Activity, so the configured kit is not
        // tied to any one screen's lifetime.
        OcrSDKKit.getInstance().initWithConfig(Utils.getApp(), sdkConfig);
    }

    public static void startOCR(final Activity activity, final OcrResultListener<BusinessCardResult> listener) {
        // A fresh UI config is built on every call, and only the title-bar flag is changed on it.
        CustomConfigUi settingUi = new CustomConfigUi();
        // 设置不显示标题栏
        settingUi.isShowTitleBar = false;
        // The SDK parses its response into BusinessCardOcrResult and reports to the anonymous
        // listener below, which adapts it to the app's own listener type.
        OcrSDKKit.getInstance().startProcessOcrResultEntity(activity, OcrType.BusinessCardOCR, settingUi,
                BusinessCardOcrResult.class,
                new ISdkOcrEntityResultListener<BusinessCardOcrResult>() {
                    @Override
                    public void onProcessSucceed(BusinessCardOcrResult result, String requestId) {
                        // With no listener the callback does nothing, and the result is dropped
                        // without being converted.
                        if (listener == null) {
                            return;
                        }
                        BusinessCardResult businessCardResult = new BusinessCardResult();
                        // If the SDK returns no item list, a BusinessCardResult with none of its
                        // fields assigned here is still passed to the listener.
                        List<BusinessCardItems> list = result.getBusinessCardInfos();
                        if (list != null) {
                            // Email, job title and web items can appear several times on one card,
                            // so they are collected and joined after the loop. For every other
                            // label a later item overwrites the field, so only its last occurrence
                            // is kept.
                            List<String> emailList = new ArrayList<>();
                            List<String> jobTitleList = new ArrayList<>();
                            List<String> webList = new ArrayList<>();
                            for (BusinessCardItems info : list) {
                                String itemName = info.getName();
                                String itemValue = info.getValue();
                                // Labels are matched exactly against the strings the SDK returns,
                                // and a label with no case falls through the switch and is
                                // ignored.
                                switch (itemName) {
                                    case "姓名":
                                        businessCardResult.name = itemValue;
                                        break;
                                    case "电话":
                                        businessCardResult.tel = itemValue;
                                        break;
                                    case "手机":
                                        businessCardResult.mobile = itemValue;
                                        break;
                                    case "传真":
                                        businessCardResult.fax = itemValue;
                                        break;
                                    case "邮箱":
                                        emailList.add(itemValue);
                                        break;
                                    case "地址":
                                        businessCardResult.address = itemValue;
                                        break;
                                    case "公司":
                                        businessCardResult.company = itemValue;
                                        break;
                                    case "部门":
                                        businessCardResult.department = itemValue;
                                        break;
                                    case "职位":
                                        jobTitleList.add(itemValue);
                                        break;
                                    case "微博":
                                        businessCardResult.weibo = itemValue;
                                        break;
                                    case "微信":
                                        businessCardResult.wechat = itemValue;
                                        break;
                                    case "QQ":
                                        businessCardResult.qq = itemValue;
                                        break;
                                    case "MSN":
                                        businessCardResult.msn = itemValue;
                                        break;
                                    case "邮编":
                                        businessCardResult.postcode = itemValue;
                                        break;
                                    case "网址":
                                        webList.add(itemValue);
                                        break;

                                }
                            }
                            // Example: two email items "a@x" and "b@y" become "a@x,b@y". With no
                            // email items, TextUtils.join returns an empty string, not null.
                            businessCardResult.email = TextUtils.join(",", emailList);
                            businessCardResult.jobtitle = TextUtils.join(",", jobTitleList);
                            businessCardResult.web = TextUtils.join(",", webList);
                        }
                        // Reached on both the populated path and the null-list path.
                        listener.onProcessSucceed(businessCardResult);
                    }

                    @Override
                    public void onProcessFailed(String requestId, String errorCode, String errorMessage) {
                        // The SDK's request id and error details are passed on unchanged.
                        if (listener != null) {
                            listener.onProcessFailed(requestId, errorCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * 获取Meta-data标签的string
     */
    private static String getMetadataValue(String name) {
        // Stays null unless a value is found, so a missing meta-data Bundle, a missing key or a
        // lookup failure all return null, which init treats as absent.
        String value = null;
        try {
            String packageName = Utils.getApp().getPackageName();
            ApplicationInfo appInfo = Utils.getApp().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Object val = appInfo.metaData == null ? null : appInfo.metaData.get(name);
            // Meta-data can hold non-string types such as numbers, so String.valueOf turns
            // whatever object is stored into text.
            value = val == null ? null : String.valueOf(val);
        } catch (PackageManager.NameNotFoundException e) {
            // After this checked exception the method falls through and returns null.
            e.printStackTrace();
        }
        return value;
    }
}
