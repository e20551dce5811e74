package cn.com.garrolix.oneapps.app;

/**
 * 用于存放一些常用的常量
 */
public class Constants {

    /**
     * 判断是否处于离线模式的标识
     */
    public static final String IS_OFFLINE_MODE = "is_offline_mode";

    /**
     * 主页打开URL地址的key
     */
    public static final String KEY_HOME_URL = "key_home_url";

    /**
     * 通知栏信息
     */
    public static final String KEY_NOTIFICATION_MESSAGE = "key_notification_message";

    /**
     * 传递账号的key
     */
    public static final String EXTRA_USER_NAME = "extra_user_name";

    /**
     * 传递密码的key
     */
    public final static String EXTRA_PASSWORD = "extra_password";

    /**
     * 用于存放一些需要额外传递的额外的信息内容
     */
    public static final String EXTRA_BUNDLE = "extra_bundle";

    /**
     * 检查应用更新的广播Action
     */
    public static final String CHECK_APP_UPDATE = "check_app_update";

    /**
     * 返回到主页的广播
     */
    public static final String ACTION_BACK_TO_HOME = "action_back_to_home";

    /**
     * 跳转到主页的消息定向功能的功能点
     */
    public static final String KEY_RT_INTENT_ACTION = "key_rt_intent_action";

    /**
     * 直接跳转到消息定向
     */
    public static final String ACTION_DIRECT_TO_NOTIFICATION = "action_direct_to_notification";
}
