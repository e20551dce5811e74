package cn.com.garrolix.oneapps.push;

/**
 * 推送通知的附加字段（n_extras），由 Gson 解析
 */
public class RTNotificationExtra {
    /**
     * 通知要打开的页面，主页 "#" 之后的路由
     */
    public String link;
}
