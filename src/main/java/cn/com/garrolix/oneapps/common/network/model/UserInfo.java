/*
 * Serializable profile of the logged-in user as returned by the user-info calls, holding ids,
 * names and contact fields.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class UserInfo implements Serializable {

    public String id;

    public String userName;

    public String realName;

    public String partnerUserId;

    public String callerId;

    public String email;

    public String mobile;
}
