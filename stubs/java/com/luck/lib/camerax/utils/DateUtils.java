// Stand-in for com.luck.lib.camerax.utils.DateUtils of io.github.lucksiege:camerax (not served):
// hands on to the same helper of the served PictureSelector.
package com.luck.lib.camerax.utils;

public class DateUtils {
    public static String getCreateFileName(String prefix) {
        return com.luck.picture.lib.utils.DateUtils.getCreateFileName(prefix);
    }
}
