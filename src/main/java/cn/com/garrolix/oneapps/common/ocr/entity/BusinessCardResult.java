/*
 * Serializable flat record of fields read from a business card: name, phone numbers, address,
 * company details and social accounts, all kept as plain strings.
 */
package cn.com.garrolix.oneapps.common.ocr.entity;

import java.io.Serializable;

/**
 * 名片识别结果；邮箱、职位、网址有多个时以逗号分隔。
 */
public class BusinessCardResult implements Serializable {
    public String name;
    public String tel;
    public String mobile;
    public String fax;
    public String email;
    public String address;
    public String company;
    public String department;
    public String jobtitle;
    public String weibo;
    public String wechat;
    public String qq;
    public String msn;
    public String postcode;
    public String web;
}
