/*
 * Decides whether offline H5 pages can be used by requiring both a config switch set to "true" and
 * the offline H5 package directory existing on disk; both results are logged before being
 * combined.
 */
package cn.com.garrolix.oneapps.common.offline;

import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager;
import cn.com.garrolix.oneapps.common.util.FileUtils;
import cn.com.garrolix.oneapps.common.util.LogUtils;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.common.util.Utils;

public class OfflineUtils {

    /**
     * 离线功能是否可用：配置中已开启离线，且H5移动离线包已下载。
     * @return boolean true是，false否
     */
    public static boolean isOfflineEnable() {
        // Comparing from the literal means a null config value gives false instead of throwing,
        // and any text other than exactly "true" also counts as off.
        boolean isOfflineOpened = "true".equals(AppConfigManager.getConfig().getIsOfflineEnable());
        boolean isH5Download = FileUtils.isFileExists(PathUtils.getOfflineH5Dir(Utils.getApp()));//判断H5离线包目录是否存在
        LogUtils.d("---isOfflineEnable--->isOfflineOpened: " + isOfflineOpened + ", isH5Download: " + isH5Download);
        return isOfflineOpened && isH5Download;
    }
}
