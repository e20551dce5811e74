/*
 * Serializable record returned by the portal update-info call: target version, notes, force flag
 * and download location.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;

/**
 * 应用更新信息
 */
public class AppUpdateInfo implements Serializable {

    public String versionName;

    public int versionCode;

    public String description;

    public boolean forceUpdate;

    public String fileId;

    public String downloadUrl;
}
