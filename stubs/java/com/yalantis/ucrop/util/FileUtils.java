// Stand-in for uCrop's com.yalantis.ucrop.util.FileUtils (uCrop is not served): only isContent.
package com.yalantis.ucrop.util;

import android.text.TextUtils;

public class FileUtils {
    public static boolean isContent(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("content://");
    }
}
