/*
 * Serializable tenant record, held in RunningObj.corp while the app runs.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;

/**
 * 租户
 */
public class Corp implements Serializable {

    public String corpId;

    public String name;

    public String logo;

    public String appId;
}
